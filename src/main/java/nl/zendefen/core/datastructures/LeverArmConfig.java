/*
 * Plain serializable record of one sensor's lever-arm correction: an identifier, x, y and z
 * offsets, yaw, pitch and roll angles, and a type string, each with a getter and setter.
 */
package nl.zendefen.core.datastructures;

import nl.zendefen.core.utils.json.SerializableBase;

public class LeverArmConfig extends SerializableBase
{
	/**
	 * Strings default to empty rather than null and every correction defaults to zero, so an
	 * unconfigured instance reads as all zeros with an empty identifier and type.
	 */
	private String sensor_id 		 	 = "";
	private double correction_x			 = 0;
	private double correction_y 		 = 0;
	private double correction_z 		 = 0;
	private double correction_yaw		 = 0;
	private double correction_pitch 	 = 0;
	private double correction_roll		 = 0;
	private String correction_type		 = "";
	
	/**
	 * Leaves every field at its declared default; values are filled in afterwards through the
	 * setters.
	 */
	public LeverArmConfig()
	{
		
	}
	
	public double getCorrectionPitch()
	{
		return correction_pitch;
	}
	public double getCorrectionRoll()
	{
		return correction_roll;
	}
	public String getCorrectionType()
	{
		return correction_type;
	}
	public double getCorrectionX()
	{
		return correction_x;
	}
	public double getCorrectionY()
	{
		return correction_y;
	}
	public double getCorrectionYaw()
	{
		return correction_yaw;
	}
	public double getCorrectionZ()
	{
		return correction_z;
	}
	public String getSensorId()
	{
		return sensor_id;
	}
	public void setCorrectionPitch(double correction_pitch)
	{
		this.correction_pitch = correction_pitch;
	}
	public void setCorrectionRoll(double correction_roll)
	{
		this.correction_roll = correction_roll;
	}
	public void setCorrectionType(String correction_type)
	{
		this.correction_type = correction_type;
	}
	public void setCorrectionX(double correction_x)
	{
		this.correction_x = correction_x;
	}
	public void setCorrectionY(double correction_y)
	{
		this.correction_y = correction_y;
	}
	public void setCorrectionYaw(double correction_yaw) 
	{
		this.correction_yaw = correction_yaw;
	}
	public void setCorrectionZ(double correction_z) 
	{
		this.correction_z = correction_z;
	}
	/**
	 * Setters store their argument as is, with no null or range check, so a null string can
	 * replace the empty default.
	 */
	public void setSensorId(String sensor_id) 
	{
		this.sensor_id = sensor_id;
	}
}
