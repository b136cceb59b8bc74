/*
 * Collects the latest fix values from custom SF/NF, NMEA, NovAtel and Applanix messages into one
 * shared GPSLineData and writes them as comma-separated lines. Callers update fields through the
 * setters in any order and then call writeLine. Fields persist until overwritten, and a line with
 * a zero latitude or longitude is logged and skipped. Each line holds longitude, latitude, integer
 * heading, DOP, fix state, satellite count, MSL altitude and geoid separation, followed by date
 * and time taken from gps_datetime.
 */
package nl.zendefen.core.metadata.text.customerspecific;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.gps.applanix.messages.PrimaryGNSSStatus;
import nl.zendefen.core.gps.applanix.messages.VehicleNavigationSolution;
import nl.zendefen.core.gps.novatel.messages.ascii.BESTPOSAMessage;
import nl.zendefen.core.gps.novatel.messages.ascii.INSATTAMessage;
import nl.zendefen.core.io.writers.decorators.FlushWriter;
import nl.zendefen.core.nmea.messages.GGAMessage;
import nl.zendefen.core.nmea.messages.PASHRMessage;
import nl.zendefen.core.nmea.messages.RMCMessage;
import nl.zendefen.core.nmea.messages.custom.NFMessage;
import nl.zendefen.core.nmea.messages.custom.SFMessage;
import nl.zendefen.core.timing.UtcTime;

public class GPSFileWriter implements AutoCloseable {
	private static final String logtag = "GPSFileWriter";
	
	private final Writer writer;
	
	/**
	 * The writer goes through FlushWriter.wrapIfNotFlusher, and this object owns it from then on.
	 */
	public GPSFileWriter(Writer w) {
		this.writer = FlushWriter.wrapIfNotFlusher(w);
	}
	
	public void writeLine() throws IOException {
		if (gps_data.gps_longitude != 0. && gps_data.gps_latitude != 0.) { // Lines without a valid position are skipped.
			
			// The order and boxed types here must match the format string below. Heading, state
			// and satellites are int and feed %d; if one became a double, String.format would
			// throw IllegalFormatConversionException.
			Object[] args = new Object[10];
			args[0] = gps_data.gps_longitude;
			args[1] = gps_data.gps_latitude;
			args[2] = gps_data.gps_heading;
			args[3] = gps_data.dop_position;
			args[4] = gps_data.gps_state;
			args[5] = gps_data.num_satellites;
			args[6] = gps_data.altitude_msl_meters;
			args[7] = gps_data.geoid_separation;
			
			Object[] yearmonth = new Object[3];
			Object[] hourminsec = new Object[3];
			UtcTime.Fields fields = UtcTime.fields(gps_data.gps_datetime);
			int year = fields.getYear();
			int month = fields.getMonthValue();
			int day = fields.getDayOfMonth();
			int hour = fields.getHour();
			int min = fields.getMinute();
			int sec = fields.getSecond();
			yearmonth[0] = year;
			yearmonth[1] = month;
			yearmonth[2] = day;
			// The width 2 is only a minimum, so a four-digit year prints whole. 7 March 2024
			// becomes 20240307, and 09:05:03 becomes 090503.
			String date = String.format(Locale.ENGLISH, "%02d%02d%02d", yearmonth);
			hourminsec[0] = hour;
			hourminsec[1] = min;
			hourminsec[2] = sec;
			String time = String.format(Locale.ENGLISH, "%02d%02d%02d", hourminsec);
			args[8] = date;
			args[9] = time;
			
			// A sample line looks like 4.8952000,52.3702000,90,1.2,4,12,10.0,46.5,20240307,090503
			// followed by CRLF.
			writer.write(String.format(Locale.ENGLISH, "%.7f,%.7f,%d,%.1f,%d,%d,%.1f,%.1f,%s,%s\r\n", args));
			writer.flush();			
		}
		else {
			Logger.debug(logtag, "Ignoring invalid gps data. Latitude: " + gps_data.gps_latitude + " Longitude: " + gps_data.gps_longitude);
		}
	}
	
	@Override
	public void close() throws IOException {
		writer.flush();
		writer.close();
	}

	
	private final GPSLineData gps_data = new GPSLineData();
	public GPSLineData getGPSData() {
		return gps_data;
	}
	
	public class GPSLineData {
		public double gps_latitude; // WGS84
		public double gps_longitude; // WGS84
		public int gps_heading; // The degrees from [0..359]
		/**
		 * This starts as the creation time, so a line written before any message sets a date shows
		 * that time.
		 */
		public Date gps_datetime = new Date();

		public int num_satellites;
		public float dop_position;
		public int gps_state;

		// Various different measure for altitudes.
		public double altitude_geoid_meters; // The height when measured from the datum ellipsoid. This is WGS84.
		public double altitude_msl_meters; // MSL = Mean Sea Level
		public double geoid_separation; // Separation between WGS84 ellipsoid and Geoid height.
		
		/**
		 * With no requireNonNull, a null message fails inside the try and is only logged. Only the
		 * minute-level fields come from the message.
		 */
		public void setFromSensorFused(SFMessage sf) {
			try {
				altitude_geoid_meters = sf.getAltitudeWGS84();
				altitude_geoid_meters = sf.getAltitudeWGS84();
				gps_datetime = UtcTime.of(sf.getYear(), sf.getMonth(), sf.getDay(), sf.getHour(), sf.getMinute(), UtcTime.fields(gps_datetime).getSecond(), 0); // The seconds of the previous datetime are kept.
				gps_latitude = sf.getLatitudeDegrees();
				gps_longitude = sf.getLongitudeDegrees();
			} catch (Exception e) {
				Logger.error(logtag, "Got exception while updating GPSFileWriter from SF message! " + e);
			}
		}
		
		/**
		 * A null nf is likewise caught and logged, not thrown.
		 */
		public void setFromNonFused(NFMessage nf, boolean update_coordinates) {
			try {
				dop_position = nf.getDillutionOfPrecisionPosition();
				gps_state = nf.getFixType().value;
				gps_heading = (int)nf.getHeadingOfMotionDegrees();
				num_satellites = nf.getNumberOfSatellites();
				gps_state = nf.getFixType().value;
				if (update_coordinates) {
					gps_latitude = nf.getLatitudeDegrees();
					gps_longitude = nf.getLongitudeDegrees();
					gps_datetime = UtcTime.of(nf.getYear(), nf.getMonth(), nf.getDay(), nf.getHour(), nf.getMinute(), nf.getSecond(), 0);
					altitude_geoid_meters = nf.getHeightAboveEllipsoidMeters();
				}
				
				altitude_msl_meters = nf.getHeightAboveMSLMeters();
				// The separation is computed on every call, regardless of update_coordinates; for
				// example, 56.5 m ellipsoidal minus 10.0 m MSL gives 46.5 m.
				geoid_separation = nf.getHeightAboveEllipsoidMeters() - nf.getHeightAboveMSLMeters();
			} catch (Exception e) {
				Logger.error(logtag, "Got exception while updating GPSFileWriter from NF message! " + e);
			}
		}

		/**
		 * Satellite count and quality are always taken; position and altitudes are taken only when
		 * update_coordinates is set.
		 */
		public void setFromGGA(GGAMessage nmea, boolean update_coordinates) {
			Objects.requireNonNull(nmea);
			try {
				if (update_coordinates) {
					gps_latitude = nmea.getLatitudeDegrees();
					gps_longitude = nmea.getLongitudeDegrees();
					double alt_msl_meters = nmea.getAntennaAltitudeMSL();
					altitude_msl_meters = alt_msl_meters;
					altitude_geoid_meters = alt_msl_meters + nmea.getUndulation();
				}
				
				num_satellites = nmea.getNumberOfSatellites();
				gps_state = nmea.getGPSQuality().value;
				
				// DOP is not available in GGA.
			} catch (Exception e) {
				Logger.error(logtag, "Got exception while updating GPSFileWriter from GGA message! " + e);
			}
			
		}
		

		public void setFromRMC(RMCMessage nmea, boolean update_coordinates) {
			Objects.requireNonNull(nmea);
			if (update_coordinates) {
				try { 
					gps_datetime = nmea.getDateTimeMillisDate();
					// A missing coordinate keeps its previous value, whereas the date is replaced
					// whenever coordinates are updated.
					if (nmea.getHasField(2)) { // Latitude field
						gps_latitude = nmea.getLatitudeDegrees(); 
					}
					if (nmea.getHasField(4)) { // Longitude field
						gps_longitude = nmea.getLongitudeDegrees();
					}
				} catch (Exception e) {
					Logger.error(logtag, "Got exception while updating GPSFileWriter from RMC message! " + e);
				}
			}
		}

		public void setFromBESTPOSA(BESTPOSAMessage bestposa) {
			Objects.requireNonNull(bestposa);
			try {
				// The float casts keep about seven significant digits; near 52 degrees that is a
				// step of about 0.0000038 degrees, although seven decimals are printed.
				gps_latitude = (float) bestposa.getLatitudeDegrees();
				gps_longitude = (float) bestposa.getLongitudeDegrees();
				altitude_geoid_meters = (float) (bestposa.getHeightMSLMetres() + bestposa.getUndulation());
				altitude_msl_meters = (float) bestposa.getHeightMSLMetres();
				num_satellites = bestposa.getNumberOfSatellitesInSolution();
				gps_state = bestposa.getPositionType().nmea_equivalent;
				// DOP is not available in BESTPOSA.
			} catch (Exception e) {
				Logger.error(logtag, "Got exception while updating GPSFileWriter from BESTPOSA message! " + e);
			}
		}
		public void setFromINSATTA(INSATTAMessage insatta) {
			Objects.requireNonNull(insatta);
			try {
				// The int cast truncates toward zero, so 359.9 becomes 359.
				gps_heading = (int)insatta.getAzimuth();
			} catch (Exception e) {
				Logger.error(logtag, "Got exception while updating GPSFileWriter from INSATTA message! " + e);
			}
		}
		public void setFromPASHR(PASHRMessage pashr) {
			Objects.requireNonNull(pashr);
			try {
				gps_heading = (int)pashr.getHeading();
			} catch (Exception e) {
				Logger.error(logtag, "Got exception while updating GPSFileWriter from PASHR message! " + e);
			}
		}

		public boolean hasEmptyPosition() { 
			return gps_longitude == 0. && gps_latitude == 0.;
		}


		public void setFromApplanixNavigationSolution(VehicleNavigationSolution nav_sol) {
			Objects.requireNonNull(nav_sol);
			try {
				gps_latitude = nav_sol.getLatitude();
				gps_longitude = nav_sol.getLongitude();
				altitude_geoid_meters = nav_sol.getAltitude();
				// This subtracts whatever geoid_separation currently holds, which only NF or
				// PrimaryGNSSStatus sets, so the result depends on which of those arrived earlier.
				// For example, 56.5 − 46.5 = 10.0 m, or the full altitude if no separation has
				// been set yet.
				altitude_msl_meters = nav_sol.getAltitude() - geoid_separation;
				gps_heading = (int)nav_sol.getHeading();
			} catch (Exception e) {
				Logger.error(logtag, "Got exception while updating GPSFileWriter from Applanix group 1! " + e);
			}
		}


		/**
		 * This fills the satellite count, fix state, DOP and geoid separation.
		 * setFromApplanixNavigationSolution relies on the separation stored here.
		 */
		public void setFromApplanixPrimaryGNSSStatus(PrimaryGNSSStatus gnss_status) {
			Objects.requireNonNull(gnss_status);
			try {
				num_satellites = gnss_status.getSatellitesTracked();
				gps_state = gnss_status.getSolutionStatus().getNMEAQualityEquivalent().value;
				dop_position = gnss_status.getHDOP(); // That seems the logical equivalent.
				geoid_separation = gnss_status.getGeoidalSeparation();
			} catch (Exception e) {
				Logger.error(logtag, "Got exception while updating GPSFileWriter from Applanix group 3! " + e);
			}
		}
	}
	
}
