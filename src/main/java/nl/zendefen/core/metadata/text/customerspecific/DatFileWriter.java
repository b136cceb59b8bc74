/*
 * Collects the latest navigation values from several receiver message types into one mutable
 * DatLineData and prints them as one space-separated text line each time writeLine is called.
 * Callers get the shared holder through getData and call its setFrom methods for incoming messages
 * in any order. Each setter overwrites only the fields its message supplies, so values carry over
 * between lines until replaced. Every written line is flushed at once, and close flushes and then
 * closes the wrapped writer.
 */
package nl.zendefen.core.metadata.text.customerspecific;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.gps.applanix.messages.NavigationPerformance;
import nl.zendefen.core.gps.applanix.messages.VehicleNavigationSolution;
import nl.zendefen.core.gps.novatel.messages.ascii.BESTPOSAMessage;
import nl.zendefen.core.gps.novatel.messages.ascii.INSATTAMessage;
import nl.zendefen.core.io.writers.decorators.FlushWriter;
import nl.zendefen.core.nmea.messages.GGAMessage;
import nl.zendefen.core.nmea.messages.PASHRMessage;
import nl.zendefen.core.nmea.messages.PRDIDMessage;
import nl.zendefen.core.nmea.messages.RMCMessage;
import nl.zendefen.core.nmea.messages.custom.NFMessage;
import nl.zendefen.core.nmea.messages.custom.SFMessage;
import nl.zendefen.core.timing.UtcTime;

public class DatFileWriter implements AutoCloseable {
	
	/**
	 * The writer goes through FlushWriter.wrapIfNotFlusher, and this object then owns the result:
	 * close() closes it.
	 */
	public DatFileWriter(Writer w) {
		this.writer = FlushWriter.wrapIfNotFlusher(w);
	}
	
	private static final String logtag = "DatFileWriter";
	private final Writer writer;
	
	@Override
	public void close() throws Exception {
		// Flushing first pushes any buffered text out before the underlying writer is closed.
		writer.flush();
		writer.close();
	}
	
	private static final int GPS_LEAP_SECONDS = 18;
	
	// It seems the .dat file representation is the following:
	// gps_time_seconds_of_week gps_latitude_degrees gps_longitude_degrees alt_ellipsoidal_meters dop_position heading_of_motion stddev_horizontal_meters stddev_height_meteres angle_pitch stddev_pitch_degrees
	public void writeLine() throws IOException {
		// Both coordinates must be nonzero here, while hasEmptyPosition reports empty only when
		// both are zero. A point with latitude 0 and longitude 5 is therefore rejected by this
		// check.
		if (data.gps_latitude_degrees != 0. && data.gps_longitude_degrees != 0.) { // Lines without a valid position are skipped.
			// Locale.ENGLISH forces a dot as the decimal separator, so the space-split fields stay
			// parseable. For example, latitude 52.0 prints as 52.0000000000 and time 345600.5
			// prints as 345600.500, and every line ends in CRLF.
			writer.write(String.format(Locale.ENGLISH, "%.3f %.10f %.10f %.3f %.1f %.10f %.3f %.3f %.10f %.10f\r\n",
					data.gps_time_seconds_of_week, 
					data.gps_latitude_degrees,
					data.gps_longitude_degrees,
					data.alt_ellipsoidal_meters,
					data.dop_position,
					data.heading_of_motion,
					data.stddev_horizontal_meters,
					data.stddev_height_meters,
					data.angle_pitch,
					data.stddev_pitch_degrees
					));
			// The flush after each line makes the line reach the output immediately instead of
			// waiting in a buffer.
			writer.flush();
		}
		else {
			Logger.debug(logtag, "Ignoring invalid gps data. Latitude: " + data.gps_latitude_degrees + " Longitude: " + data.gps_longitude_degrees);
		}
	}
	
	/**
	 * There is one holder per writer, shared by all setters and by writeLine. getData returns this
	 * live object, so setter calls made after fetching it change what the next writeLine prints.
	 */
	private final DatLineData data = new DatLineData();
	public DatLineData getData() {
		return data;
	}
	
	/**
	 * All fields start at zero, and a zero latitude or longitude means no usable position has
	 * arrived yet.
	 */
	public class DatLineData {
		public double gps_latitude_degrees;
		public double gps_longitude_degrees;
		
		public double gps_time_seconds_of_week;
		
		public double dop_position;
		public double alt_ellipsoidal_meters;
		public double heading_of_motion;
		public double stddev_horizontal_meters;
		public double stddev_height_meters;
		public double angle_pitch;
		public double stddev_pitch_degrees;
		
		public boolean hasEmptyPosition() { 
			return gps_longitude_degrees == 0. && gps_latitude_degrees == 0.;
		}
		

		/**
		 * requireNonNull sits outside the try, so a null message throws to the caller. A getter
		 * that fails is logged and swallowed, and fields assigned before the failure keep their
		 * new values.
		 */
		public void setFromSensorFused(SFMessage sf) {
			Objects.requireNonNull(sf);
			try {
				gps_latitude_degrees = sf.getLatitudeDegrees();
				gps_longitude_degrees = sf.getLongitudeDegrees();
				alt_ellipsoidal_meters = sf.getAltitudeWGS84();
			} catch (Exception e) {
				Logger.error(logtag, "Got exception while updating DatFileWriter from SF! " + e);
			}
		}
		
		/**
		 * update_coordinates decides whether this message also supplies position and altitude;
		 * time, DOP, heading and the stddev fields are always taken. For example, 345600250 ms
		 * becomes 345600.25 s of week.
		 */
		public void setFromNonFused(NFMessage nf, boolean update_coordinates) {
			Objects.requireNonNull(nf);
			try {
				gps_time_seconds_of_week = nf.getTimeOfWeekMillis() / 1000.0;
				dop_position = nf.getDillutionOfPrecisionPosition();
				heading_of_motion = nf.getHeadingOfMotionDegrees();
				stddev_height_meters = nf.getDillutionOfPrecisionVertical();
				stddev_horizontal_meters = nf.getDillutionOfPrecisionHorizontal();
				if (update_coordinates) {
					gps_longitude_degrees = nf.getLongitudeDegrees();
					gps_latitude_degrees = nf.getLatitudeDegrees();
					alt_ellipsoidal_meters = nf.getHeightAboveEllipsoidMeters();
				}
			} catch (Exception e) {
				Logger.error(logtag, "Got exception while updating DatFileWriter from NF! " + e);
			}
		}
		/**
		 * When the message has no pitch, the previous pitch is kept.
		 */
		public void setFromPRDID(PRDIDMessage prdid) {
			Objects.requireNonNull(prdid);
			try {
				if (prdid.hasPitch()) {
					angle_pitch = prdid.getPitch();
				}
			} catch (Exception e) {
				Logger.error(logtag, "Got exception while updating DatFileWriter from PRDID! " + e);
			}
		}


		/**
		 * Pitch and azimuth are each taken only when present, and azimuth overwrites the heading
		 * of motion.
		 */
		public void setFromINSATTA(INSATTAMessage insatta) {
			Objects.requireNonNull(insatta);
			try {
				if (insatta.hasPitch()) {
					angle_pitch = insatta.getPitch();
				}
				if (insatta.hasAzimuth()) {
					heading_of_motion = insatta.getAzimuth();
				}
			} catch (Exception e) {
				Logger.error(logtag, "Got exception while updating DatFileWriter from INSATTA! " + e);
			}
		}


		public void setFromPASHR(PASHRMessage hr) {
			Objects.requireNonNull(hr);
			try {
				angle_pitch = hr.getPitchDegrees();
				stddev_pitch_degrees = hr.getPitchAccuracyDegrees();
				// For example, an accuracy of 3.5 updates the heading, while 180 or more keeps the
				// previous heading; pitch and its accuracy are always taken.
				float threshold_error = 180.f; // Heading is only taken when its accuracy is below this value.
				if (hr.getHeadingAccuracyDegrees() < threshold_error) {
					heading_of_motion = hr.getHeading();
				}
			} catch (Exception e) {
				Logger.error(logtag, "Got exception while updating DatFileWriter from PASHR! " + e);
			}
		}
		/**
		 * With update_coordinates false this method changes nothing. Otherwise GGA's
		 * mean-sea-level altitude plus undulation gives the ellipsoidal height, for example 10.0 m
		 * + 46.5 m = 56.5 m.
		 */
		public void setFromGGA(GGAMessage nmea, boolean update_coordinates) {
			Objects.requireNonNull(nmea);
			if (update_coordinates) {
				try {
					gps_latitude_degrees = nmea.getLatitudeDegrees();
					gps_longitude_degrees = nmea.getLongitudeDegrees();
					double alt_msl_meters = nmea.getAntennaAltitudeMSL();
					alt_ellipsoidal_meters = alt_msl_meters + nmea.getUndulation();
				} catch (Exception e) {
					Logger.error(logtag, "Got exception while updating DatFileWriter from GGA! " + e);
				}
			}
		}
		public void setFromRMC(RMCMessage nmea, boolean update_coordinates) {
			Objects.requireNonNull(nmea);
			if (update_coordinates) {
				try {
					gps_latitude_degrees = nmea.getLatitudeDegrees();
					gps_longitude_degrees = nmea.getLongitudeDegrees();
					// RMC nanoseconds divided by 1000000 give a millisecond Date. UtcTime converts
					// it to GPS milliseconds of week using its leap-second value, and dividing by
					// 1000 gives seconds.
					gps_time_seconds_of_week = UtcTime.gpsMillisOfWeek(new Date(nmea.getDateTimeNanos()/1000000), UtcTime.gpsUtcLeapSeconds())/1000.0;
				} catch (Exception e) {
					Logger.error(logtag, "Got exception while updating DatFileWriter from RMC! " + e);
				}
			}
		}
		/**
		 * This fills position, time and uncertainty in one message. The horizontal stddev takes
		 * the latitude stddev, and the altitude passes through a float cast before being stored in
		 * the double.
		 */
		public void setFromBESTPOSA(BESTPOSAMessage bestposa) {
			Objects.requireNonNull(bestposa);
			try {
				stddev_height_meters = bestposa.getHeightStdDev();
				stddev_horizontal_meters = bestposa.getLatitudeStdDev();
				gps_longitude_degrees = bestposa.getLongitudeDegrees();
				gps_latitude_degrees = bestposa.getLatitudeDegrees();
				alt_ellipsoidal_meters = (float) (bestposa.getHeightMSLMetres() + bestposa.getUndulation());
				gps_time_seconds_of_week = bestposa.getWeekSeconds();
				dop_position = bestposa.getHeightStdDev();
			} catch (Exception e) {
				Logger.error(logtag, "Got exception while updating DatFileWriter from BESTPOSA! " + e);
			}
		}
		
		
		// --- Applanix group 1 ---
		public void setFromApplanixNavigationSolution(VehicleNavigationSolution nav_sol) {
			Objects.requireNonNull(nav_sol);
			try {
				gps_latitude_degrees = nav_sol.getLatitude();
				gps_longitude_degrees = nav_sol.getLongitude();
				alt_ellipsoidal_meters = nav_sol.getAltitude();
				angle_pitch = nav_sol.getPitch();
				heading_of_motion = nav_sol.getTrackAngle();
				// Any other time type leaves the previous time of week in place.
				switch (nav_sol.getTime1Type()) { // Only GPS and UTC time are used as time of week.
					case GPS:
					case UTC:
						gps_time_seconds_of_week = nav_sol.getTime1();
						break;
					default:
						break;
				}
			} catch (Exception e) {
				Logger.error(logtag, "Got exception while updating DatFileWriter from Applanix group 1! " + e);
			}
		}
		
		
		// --- Applanix group 2 ---
		public void setFromApplanixNavigationPerformance(NavigationPerformance nav_perf) {
			Objects.requireNonNull(nav_perf);
			try { 
				final double norm = 1;
				double n_rms = nav_perf.getNorthPositionRMS();
				double e_rms = nav_perf.getEastPositionRMS();
				// norm is 1, so this is the plain root-sum-square of the north and east RMS
				// values; for example, 0.03 and 0.04 give 0.05 m.
				stddev_horizontal_meters = norm * Math.sqrt(n_rms*n_rms + e_rms*e_rms);
				stddev_height_meters = nav_perf.getDownPositionRMS();
				stddev_pitch_degrees = nav_perf.getPitchRMS();
			} catch (Exception e) {
				Logger.error(logtag, "Got exception while updating DatFileWriter from Applanix group 2! " + e);
			}
		}
	}
	
}
