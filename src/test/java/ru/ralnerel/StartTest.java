/*
 * Boots the app through Start.launch under Robolectric, with Start's shadows installed. It checks
 * that MainActivity comes up with four tabs and is connected. It also checks that the bound
 * service's account manager knows an "echo" protocol.
 */
package ru.ralnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Start.RealParent.class, Start.RealActivityGroup.class, Start.RealTabActivity.class,
		Start.RealTabHost.class, Start.RealTabSpec.class, Start.NoSandbox.class, Start.RunningService.class })
public class StartTest {

	@Test
	public void launcherReachesMainActivityWithFourTabsAndTheBoundService() throws Exception {
		MainActivity main = Start.launch();
		assertEquals(4, main.getTabWidget().getTabCount());
		assertTrue(main.isConnected());
		assertTrue(((QipTabActivity) main.getCurrentActivity()).getService().getIm().getProtocol("echo") != null);
	}
}
