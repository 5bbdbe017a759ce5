package de.cm.osm2po.routing;

import de.cm.osm2po.misc.JsonBuilder;
import de.cm.osm2po.misc.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Writes routes and vertex sets as UTF-8 CSV text or GeoJSON (through JsonBuilder).
 * Coordinates are always in the order lon, lat.
 * <p>
 * CSV of a path, one line an edge (name last, as it may hold ';'):
 * <pre>seq;segmentId;osmWayId;clazz;kmh;km;h;lon lat,lon lat,...;name</pre>
 * km and h are the costs of the part of the edge the route covers, the geometry is that part in
 * driving direction. CSV of vertices, one line a vertex: <pre>vertexId;lon;lat</pre>
 * <p>
 * GeoJSON: a path is a FeatureCollection of LineString features with the properties seq,
 * segmentId, osmWayId, name, clazz, kmh, km and h; vertices are a MultiPoint, a Polygon (of a
 * closed ring, as ConcaveHull builds it) or a FeatureCollection of Point features with the
 * properties id and cost.
 */
public final class RoutingResultWriter {

  private RoutingResultWriter() {
  }

  public static void writePathAsCsv(OutputStream out, Graph graph, OverlayEdge[] route) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < route.length; i++) {
      int edgeIdx = route[i].getEdgeIdx();
      sb.append(i).append(';').append(graph.getSegmentId(edgeIdx))
          .append(';').append(graph.getWayId(edgeIdx))
          .append(';').append(graph.getClazz(edgeIdx))
          .append(';').append(graph.getKmh(edgeIdx))
          .append(';').append(route[i].getKm())
          .append(';').append(route[i].getH()).append(';');
      double[] latLons = route[i].getGeometry();
      for (int j = 0; j < latLons.length; j += 2) {
        sb.append(j > 0 ? "," : "").append(fmt(latLons[j + 1])).append(' ').append(fmt(latLons[j]));
      }
      sb.append(';').append(graph.getName(edgeIdx)).append('\n');
    }
    write(out, sb.toString());
  }

  public static void writePathAsFeatureCollection(OutputStream out, Graph graph, OverlayEdge[] route) {
    List<Object> features = new ArrayList<>();
    for (int i = 0; i < route.length; i++) {
      int edgeIdx = route[i].getEdgeIdx();
      double[] latLons = route[i].getGeometry();
      double[][] coords = new double[latLons.length / 2][];
      for (int j = 0; j < coords.length; j++) {
        coords[j] = lonLat(latLons[2 * j], latLons[2 * j + 1]);
      }
      Map<String, Object> props = new LinkedHashMap<>();
      props.put("seq", i);
      props.put("segmentId", graph.getSegmentId(edgeIdx));
      props.put("osmWayId", graph.getWayId(edgeIdx));
      props.put("name", graph.getName(edgeIdx));
      props.put("clazz", graph.getClazz(edgeIdx));
      props.put("kmh", graph.getKmh(edgeIdx));
      props.put("km", route[i].getKm());
      props.put("h", route[i].getH());
      features.add(feature(geometry("LineString", coords), props));
    }
    write(out, JsonBuilder.build(featureCollection(features)));
  }

  public static void writeVerticesAsCsv(OutputStream out, Graph graph, int[] vertexIds) {
    StringBuilder sb = new StringBuilder();
    for (int vertexId : vertexIds) {
      sb.append(vertexId).append(';').append(fmt(graph.getVertexLons()[vertexId]))
          .append(';').append(fmt(graph.getVertexLats()[vertexId])).append('\n');
    }
    write(out, sb.toString());
  }

  public static void writeVerticesAsMultiPoint(OutputStream out, Graph graph, int[] vertexIds) {
    write(out, JsonBuilder.build(geometry("MultiPoint", coordinates(graph, vertexIds))));
  }

  /**
   * @param vertexIds a closed ring (the first id repeated at the end)
   */
  public static void writeVerticesAsPolygon(OutputStream out, Graph graph, int[] vertexIds) {
    write(out, JsonBuilder.build(geometry("Polygon", new Object[] {coordinates(graph, vertexIds)})));
  }

  public static void writeVerticesAsFeatureCollection(OutputStream out, Graph graph, int[] vertexIds, float[] costs) {
    double[][] coords = coordinates(graph, vertexIds);
    List<Object> features = new ArrayList<>();
    for (int i = 0; i < vertexIds.length; i++) {
      Map<String, Object> props = new LinkedHashMap<>();
      props.put("id", vertexIds[i]);
      props.put("cost", costs[i]);
      features.add(feature(geometry("Point", coords[i]), props));
    }
    write(out, JsonBuilder.build(featureCollection(features)));
  }

  private static double[][] coordinates(Graph graph, int[] vertexIds) {
    double[][] coords = new double[vertexIds.length][];
    for (int i = 0; i < vertexIds.length; i++) {
      coords[i] = lonLat(graph.getVertexLats()[vertexIds[i]], graph.getVertexLons()[vertexIds[i]]);
    }
    return coords;
  }

  /** Rounded to 7 decimals (about 1 cm), which keeps the JSON short. */
  private static double[] lonLat(double lat, double lon) {
    return new double[] {Math.round(lon * 1e7) / 1e7, Math.round(lat * 1e7) / 1e7};
  }

  private static Map<String, Object> geometry(String type, Object coordinates) {
    Map<String, Object> geometry = new LinkedHashMap<>();
    geometry.put("type", type);
    geometry.put("coordinates", coordinates);
    return geometry;
  }

  private static Map<String, Object> feature(Map<String, Object> geometry, Map<String, Object> properties) {
    Map<String, Object> feature = new LinkedHashMap<>();
    feature.put("type", "Feature");
    feature.put("geometry", geometry);
    feature.put("properties", properties);
    return feature;
  }

  private static Map<String, Object> featureCollection(List<Object> features) {
    Map<String, Object> fc = new LinkedHashMap<>();
    fc.put("type", "FeatureCollection");
    fc.put("features", features);
    return fc;
  }

  private static String fmt(double degrees) {
    return String.format(Locale.ROOT, "%.7f", degrees);
  }

  private static void write(OutputStream out, String text) {
    try {
      out.write(text.getBytes(Utils.UTF8));
      out.flush();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
