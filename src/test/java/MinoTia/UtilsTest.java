package MinoTia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * Settings checks, time helpers and password encryption of {@link Utils} (jobs 2 and 19).
 */
public class UtilsTest {

	/** Job 19: values outside a range are clamped at both ends; values inside stay. */
	@Test
	public void rangeChecksClampAtBothEnds() {
		assertEquals(Long.valueOf(10), Utils.check_range_L("5", 10L, 3600L));
		assertEquals(Long.valueOf(3600), Utils.check_range_L("9000", 10L, 3600L));
		assertEquals(Long.valueOf(60), Utils.check_range_L("60", 10L, 3600L));
		assertEquals(Float.valueOf(0.5f), Utils.check_range_F("0.1", 0.5f, 2.0f));
		assertEquals(Float.valueOf(2.0f), Utils.check_range_F("7.5", 0.5f, 2.0f));
		assertEquals(Float.valueOf(1.5f), Utils.check_range_F("1.5", 0.5f, 2.0f));
	}

	/** Job 19: date and stamp formats, and seconds between two dates. */
	@Test
	public void formatsDatesAndCountsSeconds() {
		Date start = new Date(1000000000000L);
		Date end = new Date(start.getTime() + 90500);
		assertEquals(90, Utils.secondsDifference(end, start));
		assertTrue(Utils.getDate(start).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertTrue(Utils.getStamp().matches("__\\d{8}_\\d{6}__"));
	}

	/** Job 2: a string encrypted with encryptString decrypts to itself. */
	@Test
	public void encryptedStringDecryptsToItself() throws Exception {
		Utils.setEncryption();
		String secret = Utils.encryptString("s3cret pass", false);
		assertNotEquals("s3cret pass", secret);
		assertEquals("s3cret pass", Utils.decryptString(secret, false));
	}
}
