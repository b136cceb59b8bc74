/*
 * The GeoJSON geometry types; the constant names are the "type" values GeoJSON writes.
 */
package nl.zendefen.geojson.geometry;

public enum ObjectType {
	Point,
	MultiPoint,
	LineString,
	MultiLineString,
	Polygon,
	MultiPolygon,
	GeometryCollection
}
