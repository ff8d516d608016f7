package com.zenrofen.eolodroid2;

// -----------------------------------------------------------------
// BTS class
// ----------------------------------------------------------------
public class bts {
	// private variables
	//------------------------------------------------------
	private String name, tech;
	private float lat;
	private float lon;
	/**
	 * The bts table has no id column, so this stays 0 unless setId is called.
	 */
	private int id;

	// Empty constructor
	public bts() {

	}

	// constructor
	public bts(String _name, String _tech, float _lat, float _lon) {
		this.name = _name;
		this.lat = _lat;
		this.lon = _lon;
		this.tech = _tech;
	}

	// setting name
	public void setName(String n) {
		this.name = n;
	}

	// setting tech
	public void setTech(String t) {
		this.tech = t;
	}

	// setting lat
	public void setLat(float l) {
		this.lat = l;
	}

	// setting lon
	public void setLon(Float l) {
		// The Float is unboxed on assignment, so passing null throws NullPointerException.
		this.lon = l;
	}

	// setting id
	public void setId(int i) {
		this.id = i;
	}

	// getting id
	public int getId() {
		return this.id;
	}

	// getting lat
	public float getLat() {
		return this.lat;
	}

	// getting lon
	public float getLon() {
		return this.lon;
	}

	// getting name
	public String getName() {
		return this.name;
	}

	// getting tech
	public String getTech() {
		return this.tech;
	}
}
