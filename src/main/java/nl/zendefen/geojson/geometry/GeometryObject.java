/*
 * Abstract base for GeoJSON geometry objects, holding a mutable coordinate list that subclasses
 * fill and an object type fixed at construction; outside code reads the coordinates only through a
 * read-only wrapper.
 */
package nl.zendefen.geojson.geometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import nl.zendefen.core.collections.IReadOnlyCollection;
import nl.zendefen.core.collections.ListWrapper;
import nl.zendefen.core.utils.json.SerializableBase;

/**
 * The parent class of all GeoJSON objects, template
 * 
 */
public abstract class GeometryObject extends SerializableBase {
	/** Coordinates section */
	protected List<Double> coordinates = new ArrayList<Double>();
	
	/** Publicly accessible getter for coordinates */
	public IReadOnlyCollection<Double> getCoordinates() {
		return new ListWrapper<Double>(this.coordinates);
	}

	/**
	 * The objects' type
	 */
	private ObjectType type;

	
	public GeometryObject(ObjectType type) {
		// A null type is rejected here with a NullPointerException, so getObjectType never returns
		// null.
		this.type = Objects.requireNonNull(type);
	}
	
	/**
	 * The object's type publicly accessible getter
	 * 
	 * @return the object's type
	 */
	public ObjectType getObjectType() {
		return type;
	}
}
