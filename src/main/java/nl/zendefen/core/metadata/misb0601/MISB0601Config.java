/*
 * Holds the text settings for MISB0601 metadata as a plain bean extending SerializableBase:
 * platform call sign, tail number and designation, image source sensor, mission name and image
 * coordinate reference system. None of the setters check their input, so any field may be null.
 */
package nl.zendefen.core.metadata.misb0601;

import nl.zendefen.core.utils.json.SerializableBase;

public class MISB0601Config extends SerializableBase
{
	private String platformCallSign;
	private String platformTailNumber;
	private String imageSourceSensor;
	private String platformDesignation;
	private String missionName;
	/**
	 * This is the only field with a default, and every constructor leaves it at this value.
	 */
	private String imageCRS = "Geodetic WGS84";
	
	/**
	 * Leaves every field except imageCRS null, to be filled through the setters.
	 */
	public MISB0601Config() { }
	
	/**
	 * Leaves tail number and designation null.
	 */
	public MISB0601Config(String imageSourceSensor, String missionName, String platformCallsign)
	{
		this.imageSourceSensor = imageSourceSensor;
		this.missionName = missionName;
		this.platformCallSign = platformCallsign;
	}

	/**
	 * Takes the mission name second, before the call sign, in the same order as the shorter
	 * constructor.
	 */
	public MISB0601Config(String imageSourceSensor, String missionName, String platformCallsign, String platformTailNumber, String platformDesignation)
	{
		this.imageSourceSensor = imageSourceSensor;
		this.platformCallSign = platformCallsign;
		this.platformTailNumber = platformTailNumber;
		this.platformDesignation = platformDesignation;
		this.missionName = missionName;
	}

	public String getImageCRS()
	{
		return imageCRS;
	}

	public String getImageSourceSensor()
	{
		return imageSourceSensor;
	}

	public String getMissionName()
	{
		return missionName;
	}

	public String getPlatformCallsign()
	{
		return platformCallSign;
	}

	public String getPlatformDesignation()
	{
		return platformDesignation;
	}

	public String getPlatformTailNumber()
	{
		return platformTailNumber;
	}

	public void setImageCRS(String imageCRS)
	{
		this.imageCRS = imageCRS;
	}

	public void setImageSourceSensor(String imageSourceSensor)
	{
		this.imageSourceSensor = imageSourceSensor;
	}

	public void setMissionName(String missionName)
	{
		this.missionName = missionName;
	}

	public void setPlatformCallsign(String platformCallSign)
	{
		this.platformCallSign = platformCallSign;
	}

	public void setPlatformDesignation(String platformDesignation)
	{
		this.platformDesignation = platformDesignation;
	}

	public void setPlatformTailNumber(String platformTailNumber)
	{
		this.platformTailNumber = platformTailNumber;
	}
}
