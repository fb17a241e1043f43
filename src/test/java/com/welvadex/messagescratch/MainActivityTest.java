package com.welvadex.messagescratch;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static void saveList(String conf) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("conf", conf).commit();
    }

    static RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.scratch_list);
    }

    @Test
    public void startOpensTheSavedList() throws Exception {
        assertEquals(0, list((MainActivity) Start.launch()).getAdapter().getItemCount());

        saveList("[{\"t\":\"one\"},{\"t\":\"two\"}]");
        RecyclerView rows = list((MainActivity) Start.launch());
        assertEquals(2, rows.getAdapter().getItemCount());
        MessageScratchView second = rows.getChildAt(1).findViewById(R.id.scratch_img);
        assertEquals("two", second.mText);
    }
}
