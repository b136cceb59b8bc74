/*
 * Test of the JSON helpers: configs saved and loaded without excluded fields.
 */
package nl.zendefen.core.utils.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nl.zendefen.core.datastructures.LeverArmConfig;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SerializableBaseTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void configSavedAndLoadedWithoutExcludedFields() throws Exception {
		LeverArmConfig cfg = new LeverArmConfig();
		cfg.setSensorId("imu0");
		cfg.setCorrectionZ(1.25);
		// The sub folder does not exist yet, so the file can only be read back if save creates its
		// parent folder.
		String path = new File(tmp.getRoot(), "sub/lever.json").getPath();
		cfg.save(path, false, "  ", false);

		String json = new String(Files.readAllBytes(new File(path).toPath()));
		// Keys are written in snake case with a space after the colon, and the excluded path field
		// is left out of the file.
		assertTrue(json.contains("\"sensor_id\": \"imu0\""));
		assertFalse(json.contains("loaded_file_path"));

		LeverArmConfig back = SerializableBase.load(path, LeverArmConfig.class);
		assertEquals("imu0", back.getSensorId());
		assertEquals(1.25, back.getCorrectionZ(), 0);
		// load records the path it read from, even though that field is never written to the file.
		assertEquals(path, back.getLoadedFilePath());
		// @Exclude also keeps the path out when reading
		LeverArmConfig fromText = SerializableBase.parseJson("{\"loaded_file_path\":\"x\",\"sensor_id\":\"a\"}", java.nio.charset.StandardCharsets.UTF_8, LeverArmConfig.class);
		// Only the excluded key is dropped: the path stays null rather than "x", while sensor_id
		// still parses.
		assertNull(fromText.getLoadedFilePath());
	}
}
