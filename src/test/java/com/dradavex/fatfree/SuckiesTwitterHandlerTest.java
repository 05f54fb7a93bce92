/*
 * Checks that SuckiesTwitterHandler.handleEvent passes its flag to the engine as
 * followTwitterAcct, one entry per call and in call order; the exact-list match needs EngineLog to
 * start the test empty.
 */
package com.dradavex.fatfree;

import static org.junit.Assert.assertEquals;

import com.dradavex.EngineLog;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SuckiesTwitterHandlerTest {
	@Test
	public void followReachesEngine() {
		new SuckiesTwitterHandler().handleEvent(true);
		new SuckiesTwitterHandler().handleEvent(false);
		assertEquals(Arrays.asList("followTwitterAcct(true)", "followTwitterAcct(false)"), EngineLog.calls());
	}
}
