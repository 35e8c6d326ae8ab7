package com.quaritix.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.quaritix.R;
import com.quaritix.activity.AddContactActivity;
import com.quaritix.stubs.ContactsStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddContactAdapterTest {

	/** Only mainland mobiles are picked (after dropping +86, dashes, spaces); others get a toast and "不可用". */
	@Test
	public void pickChecksTheNumberIsAMobile() {
		ContactsStandIn phone = ContactsStandIn.install();
		phone.add("报警", "110");
		// The +86 prefix, dashes and spaces are removed, leaving 13800000001.
		phone.add("张三", "+86 138-0000-0001");
		ActivityController<AddContactActivity> picker = Robolectric.buildActivity(AddContactActivity.class).setup();
		ListView list = (ListView) picker.get().findViewById(R.id.addcontact_listview_contact);

		assertEquals("不可用", click(list, 0));
		assertEquals("暂时只支持中国大陆手机号，110不可导入", ShadowToast.getTextOfLatestToast());
		// A refused number does not close the picker.
		assertEquals(false, picker.get().isFinishing());

		// the number comes back as checked, so the family editor's own check takes it
		assertEquals("已添加", click(list, 1));
		assertEquals(true, picker.get().isFinishing());
		// The cleaned number is what comes back in the result intent, not the raw contact text.
		assertEquals("13800000001", shadowOf(picker.get()).getResultIntent().getStringExtra("mob"));
		picker.pause().stop().destroy();
	}

	private static String click(ListView list, int position) {
		// getView with no view to reuse builds a new row, so a click works whether or not the list
		// has laid it out.
		View row = list.getAdapter().getView(position, null, list);
		Button add = (Button) row.findViewById(R.id.addcontact_button_addbtn);
		add.performClick();
		return add.getText().toString();
	}
}
