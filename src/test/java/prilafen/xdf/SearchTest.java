/*
 * Checks SearchActivity. A keyword passed as KeyWord in the data bundle is searched at once, and
 * results load ten to a page. The edit box's IME search action starts the list over. An empty
 * keyword sends no search request at all.
 */
package prilafen.xdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

public class SearchTest extends AppCase {

	@Test
	public void keywordFindsMatchingAppsPageByPage() throws Exception {
		Bundle bundle = new Bundle();
		bundle.putString("KeyWord", "学习");
		SearchActivity search = Host.<SearchActivity>open(new Intent(main, SearchActivity.class).putExtra("data", bundle)).get();
		ListView list = (ListView) search.findViewById(R.id.search);
		Host.layOutWhileLoading(list);
		assertEquals(10 + 1, list.getAdapter().getCount());
		Host.scrollToEnd(list);
		// 学习 matches fourteen apps in the catalog: ten on the first page, and four more after
		// scrolling to the end.
		assertEquals(14 + 1, list.getAdapter().getCount());

		// the keyword searched anew, then a new keyword while a page of the last one is on its way
		EditText edit = (EditText) search.findViewById(R.id.s_et);
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Host.settle();
		Host.stopAtEnd(list);
		Host.background();
		edit.setText("日语");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Host.settle();
		// Only the 日语 result is left (one app plus the footer), so the 学习 page that was still on
		// its way did not end up in the list.
		assertEquals(1 + 1, list.getAdapter().getCount());
	}

	@Test
	public void emptyKeywordSearchesNothing() throws Exception {
		SearchActivity search = Host.start(new Intent(main, SearchActivity.class));
		((EditText) search.findViewById(R.id.s_et)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Host.settle();
		// requests records the path of every request the server saw, so its absence means no
		// search was sent.
		assertFalse(server.requests.contains("/apps/searchlist.php"));
		assertEquals(0 + 1, ((ListView) search.findViewById(R.id.search)).getAdapter().getCount());
	}
}
