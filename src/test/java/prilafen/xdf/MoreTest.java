/*
 * Drives the More tab through feedback, sharing and the about page. Feedback goes through
 * ResponseActivity to the server's guestbook, including an empty suggestion and a server that
 * can't be reached; sharing is checked by its chooser Intent. Each test opens the tab from
 * AppCase's main activity with Host.startTab, then follows the screen started next with
 * Host.startNext.
 */
package prilafen.xdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MoreTest extends AppCase {

	@Test
	public void feedbackNeedsASuggestionThenReachesTheGuestbook() throws Exception {
		More_Activity more = Host.startTab(main, Xdfplat_androidActivity.TAB_MORE);
		more.findViewById(R.id.pro_bottom).performClick();
		ResponseActivity response = Host.startNext(more);

		response.findViewById(R.id.send).performClick();
		Host.settle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("请输入建议", shadowOf(alert).getMessage().toString());
		// Nothing reached the server, so an empty suggestion is refused before any request is
		// made.
		assertTrue(server.guestbook.isEmpty());

		((EditText) response.findViewById(R.id.suggest)).setText("多一些数学应用");
		((EditText) response.findViewById(R.id.editTextPhone)).setText("13800000000");
		((EditText) response.findViewById(R.id.editTextEmail)).setText("reader@example.com");
		response.findViewById(R.id.send).performClick();
		Host.settle();
		// The three fields arrive as the query parameters mess, tele and email. StubServer copies
		// the whole query into the guestbook entry after dropping save.
		assertEquals(1, server.guestbook.size());
		Map<String, String> message = server.guestbook.get(0);
		assertEquals("多一些数学应用", message.get("mess"));
		assertEquals("13800000000", message.get("tele"));
		assertEquals("reader@example.com", message.get("email"));
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());

		response.findViewById(R.id.send).performClick();  // a second suggestion
		Host.settle();
		// The guestbook is a list, so sending the same suggestion again adds a second entry rather
		// than replacing the first.
		assertEquals(2, server.guestbook.size());
	}

	@Test
	public void feedbackThatCannotReachTheGuestbookSaysItFailed() throws Exception {
		More_Activity more = Host.startTab(main, Xdfplat_androidActivity.TAB_MORE);
		more.findViewById(R.id.pro_bottom).performClick();
		ResponseActivity response = Host.startNext(more);
		// The server is stopped only after the feedback screen is open, so only the send itself
		// finds no server, and the failure toast comes from that send.
		server.stop();
		((EditText) response.findViewById(R.id.suggest)).setText("多一些数学应用");
		response.findViewById(R.id.send).performClick();
		Host.settle();
		assertEquals("发送失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareHandsTheTextToTheShareSheet() throws Exception {
		More_Activity more = Host.startTab(main, Xdfplat_androidActivity.TAB_MORE);
		more.findViewById(R.id.pro_top).performClick();
		Intent chooser = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the plain ACTION_SEND intent as its EXTRA_INTENT; only the opening
		// words of the shared text are checked.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("我在用 @学习应用大全"));
	}

	@Test
	public void aboutOpensAboutUs() throws Exception {
		More_Activity more = Host.startTab(main, Xdfplat_androidActivity.TAB_MORE);
		more.findViewById(R.id.pro_center).performClick();
		AboutUsActivity about = Host.startNext(more);
		// The about screen's layout root is the first child of android.R.id.content, and that
		// root's first child must be the TextView that shows R.string.aboutus.
		ViewGroup page = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(about.getString(R.string.aboutus), ((TextView) page.getChildAt(0)).getText().toString());
	}
}
