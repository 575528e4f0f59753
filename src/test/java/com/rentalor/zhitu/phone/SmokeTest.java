package com.rentalor.zhitu.phone;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void starts() {
		LaucherActivity a = Robolectric.buildActivity(LaucherActivity.class).setup().get();
		assertNotNull(a.findViewById(R.id.stu_login_btn));
	}
}
