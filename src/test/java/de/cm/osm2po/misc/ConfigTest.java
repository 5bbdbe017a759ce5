/*
 * Checks how Config merges a config file, command-line arguments and case-prefixed keys, and how
 * it loads and stores beans. A Config built from args creates its work dir and resolves router
 * classes by index, with index 0 filled in when only index 1 is configured. Beans are loaded from
 * files named by loadbean keys and kept by name until deleted. A final test runs Commander over a
 * comma-separated job list.
 */
package de.cm.osm2po.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.cm.osm2po.Config;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarBean;
import de.cm.osm2po.primitives.VarString;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void argumentsAndCasesOverrideTheConfigFile() throws Exception {
        File cfg = tmp.newFile("my.config");
        // The file sets a, b and c, a case-specific fast.c, and a router class at index 1.
        Files.write(cfg.toPath(), "a=file\nb=file\nc=file\nfast.c=case\nrouter.1.class=java.lang.String\n".getBytes());
        // The work dir does not exist yet, and the bare last argument is taken as the source file.
        String[] args = {"config=" + cfg, "b=arg", "workDir=" + new File(tmp.getRoot(), "w"), "in.osm"};

        Config config = new Config(args);
        assertEquals("file", config.getProperty("a"));
        assertEquals("arg", config.getProperty("b"));
        assertEquals("file", config.getProperty("c"));
        assertTrue(config.getWorkDir().isDirectory());
        assertEquals("osm", config.getPrefix());
        assertTrue(config.getSourceFile().toString().endsWith("/in.osm"));
        assertEquals(String.class, config.getRouterClasses().get(1));
        // Router index 0 is filled with MinimalRouter even though only index 1 was configured.
        assertEquals("de.cm.osm2po.routing.MinimalRouter", config.getRouterClasses().get(0).getName());

        Config caseConfig = new Config(args, "case=fast");
        // With case=fast, the fast.c key overrides c, while the b given as an argument still wins
        // over the file.
        assertEquals("case", caseConfig.getProperty("c"));
        assertEquals("arg", caseConfig.getProperty("b"));
    }

    @Test
    public void loadsBeans() throws Exception {
        File beanFile = tmp.newFile("name.bean");
        OutStreamDisk out = new OutStreamDisk(beanFile);
        new VarBean(new VarString("hello")).writeToStream(out);
        out.close();

        Config config = new Config(new String[] {"workDir=" + tmp.getRoot(), "x.loadbean.greeting=" + beanFile});
        // The prefix is cut from the key, so the bean is stored under "greeting".
        Map<String, VarBean> beans = config.loadBeans("x.loadbean.");
        assertEquals("hello", beans.get("greeting").get().toString());
        assertTrue(config.putBean("greeting", beans.get("greeting")));
        // putBean returns true only when the name is new. A second put under the same name returns
        // false.
        assertFalse(config.putBean("greeting", beans.get("greeting")));
        config.deleteBean("greeting");
        assertNull(config.getBean("greeting"));
    }

    @Test
    public void commanderRunsEachJobInOrder() {
        List<String> done = new ArrayList<>();
        // Each job name is trimmed, and the empty entry between the two commas is skipped.
        new Commander("a, b,,c", done::add).run();
        assertEquals(List.of("a", "b", "c"), done);
    }
}
