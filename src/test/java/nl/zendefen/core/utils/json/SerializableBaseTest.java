/*
 * Tests of the JSON helpers: configs saved and loaded without excluded fields, Socket.IO JSON
 * turned into plain maps and lists.
 */
package nl.zendefen.core.utils.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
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
		String path = new File(tmp.getRoot(), "sub/lever.json").getPath();
		cfg.save(path, false, "  ", false);

		String json = new String(Files.readAllBytes(new File(path).toPath()));
		assertTrue(json.contains("\"sensor_id\": \"imu0\""));
		assertFalse(json.contains("loaded_file_path"));

		LeverArmConfig back = SerializableBase.load(path, LeverArmConfig.class);
		assertEquals("imu0", back.getSensorId());
		assertEquals(1.25, back.getCorrectionZ(), 0);
		assertEquals(path, back.getLoadedFilePath());
		// @Exclude also keeps the path out when reading
		LeverArmConfig fromText = SerializableBase.parseJson("{\"loaded_file_path\":\"x\",\"sensor_id\":\"a\"}", java.nio.charset.StandardCharsets.UTF_8, LeverArmConfig.class);
		assertNull(fromText.getLoadedFilePath());
	}

	@Test
	public void socketIoJsonBecomesPlainMapsAndLists() throws Exception {
		JSONObject in = new JSONObject("{\"id\":\"w1\",\"n\":null,\"params\":{\"list\":[1,{\"k\":true},[\"x\"]]}}");
		Map<String, Object> map = Json.jsonToMap(in);
		assertEquals("w1", map.get("id"));
		assertTrue(map.containsKey("n"));
		assertNull(map.get("n"));
		List<?> list = (List<?>) ((Map<?, ?>) map.get("params")).get("list");
		assertEquals(1, list.get(0));
		assertEquals(Map.of("k", true), list.get(1));
		assertEquals(List.of("x"), list.get(2));
		assertEquals(List.of(Map.of(), List.of()), Json.jsonToList(new JSONArray("[{},[]]")));
	}
}
