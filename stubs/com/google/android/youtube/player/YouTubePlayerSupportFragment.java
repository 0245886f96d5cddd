// Plain stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment (not served by the registry;
// the real player needs the YouTube app and Google's servers). An AndroidX Fragment showing a black panel with
// the cued video id; initialize() hands the listener a player on the main thread.
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import java.util.ArrayList;
import java.util.List;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
    private final List<String> cued = new ArrayList<>();
    private YouTubePlayer player;
    private TextView panel;

    public YouTubePlayerSupportFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        panel = new TextView(inflater.getContext());
        panel.setBackgroundColor(Color.BLACK);
        panel.setTextColor(Color.WHITE);
        panel.setGravity(Gravity.CENTER);
        show();
        return panel;
    }

    @Override
    public void onDestroyView() { super.onDestroyView(); panel = null; }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        if (developerKey == null || developerKey.isEmpty()) throw new IllegalArgumentException("Developer key cannot be null or empty");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (player == null) player = videoId -> { cued.add(videoId); show(); };
            listener.onInitializationSuccess(this, player, false);
        });
    }

    private void show() {
        if (panel != null) panel.setText(cued.isEmpty() ? "" : "\u25B6 " + cued.get(cued.size() - 1));
    }
}
