/*
 * These tests drive Main's command line end to end: the help output, converting an OSM file or
 * standard input, several jobs in one run, and the order and error handling of postprocessors.
 * Each run works in a temporary folder with prefix t and the project's osm2po.config, and most
 * runs read the small grid.osm fixture. RecordingPostProcessor writes into the static runs list,
 * which the postprocessor test clears before it reads the list.
 */
package de.cm.osm2po;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.postp.PostProcessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

    private static final String OSM = MainTest.class.getResource("grid.osm").getPath();
    /**
     * Static because Main creates the postprocessor from its class name, so the test cannot pass
     * it an instance to read back.
     */
    private static final List<String> runs = new ArrayList<>();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Records its index and whether the graph exists yet; index 1 fails. */
    public static class RecordingPostProcessor implements PostProcessor {
        @Override
        public void run(Config config, int index) {
            // The graph file only exists once the graph step has run, so this records whether an
            // index runs before or after that step.
            runs.add(index + ":" + new File(config.getWorkDir(), "t_2po.gph").isFile());
            if (1 == index) {
                throw new IllegalStateException("postp 1 fails");
            }
        }
    }

    private String[] args(String... more) {
        // Arguments given later are appended; convertsAFileAndStdin expects a later workDir to
        // take the place of this one.
        String[] args = {"prefix=t", "workDir=" + tmp.getRoot(), "config=" + new File("osm2po.config").getAbsolutePath()};
        return ArrayUtils.stringArrayConcat(args, more);
    }

    @Test
    public void printsHeaderAndHelp() {
        // The real streams are restored in finally so that a failing main call leaves no other
        // test writing into these buffers.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(outBytes));
            System.setErr(new PrintStream(errBytes));
            Main.main(new String[] {"-h"});
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // The header is expected on stderr and the usage line on stdout.
        assertTrue(errBytes.toString().startsWith("osm2po-core 5.3.4 (c) 2021"));
        assertTrue(outBytes.toString().contains("java -jar osm2po-core-5.3.4.jar [key=value ...] [file.osm]"));
    }

    @Test
    public void convertsAFileAndStdin() throws Exception {
        Main.main(args("cmd=tjsg", OSM));
        assertTrue(new File(tmp.getRoot(), "t_2po.gph").isFile());

        File dir = tmp.newFolder();
        InputStream in = System.in;
        try (InputStream osm = new FileInputStream(OSM)) {
            System.setIn(osm);
            // No file argument is given, so the OSM data comes from System.in; with cmd=c only the
            // segment file is written and no graph.
            Main.main(args("cmd=c", "workDir=" + dir));
        } finally {
            System.setIn(in);
        }
        assertTrue(new File(dir, "sw_segments.2po").isFile());
        assertFalse(new File(dir, "t_2po.gph").isFile());
    }

    @Test
    public void runsEachJobAsItsCase() {
        File a = new File(tmp.getRoot(), "a");
        File b = new File(tmp.getRoot(), "b");
        // The prefixed keys a.workDir and b.workDir give each job its own folder.
        Main.main(args("cmd=tjsg", "jobs=a,b", "a.workDir=" + a, "b.workDir=" + b, OSM));
        assertTrue(new File(a, "t_2po.gph").isFile());
        assertTrue(new File(b, "t_2po.gph").isFile());
    }

    @Test
    public void runsPostProcessorsBeforeAndAfterAndGoesOnPastAnError() {
        runs.clear();
        String pp = RecordingPostProcessor.class.getName();
        Main.main(args("cmd=tjsgp", "postp.-1.class=" + pp, "postp.0.class=" + pp, "postp.1.class=" + pp,
                "postp.1.failOnError=false", "postp.2.class=" + pp, OSM));
        // Index -1 runs before the graph exists and 0 to 2 after it; index 1 throws, but
        // failOnError=false lets index 2 still run.
        assertEquals(Arrays.asList("-1:false", "0:true", "1:true", "2:true"), runs);
    }

    @Test
    public void stopsOnAPostProcessorErrorByDefault() throws Exception {
        String pp = RecordingPostProcessor.class.getName();
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(Arrays.asList(args("cmd=tjsgp", "postp.1.class=" + pp, "postp.2.class=" + pp, OSM)));
        // Main runs in a child JVM because the expected exit status 255 can only be read from a
        // process that has ended.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(255, process.waitFor());
        assertTrue(output, output.contains("postp 1 fails"));
        // Output without any line for postprocessor 2 shows that the run stopped after index 1
        // failed.
        assertFalse(output, output.contains("PostProccessor[2]"));
    }
}
