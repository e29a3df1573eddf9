/*
 * Lists game servers as numbered rows that show current and maximum online counts from Config, and
 * saves a tapped server's zero-based index into the client settings file. The row count is
 * Config.serverNames.length, and the online arrays are indexed by that same position. Tapping only
 * shows a toast and updates the file; nothing else is started from here.
 */
package com.gardevia.game.adapters;

import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gardevia.game.Config;
import com.gardevia.game.R;
import com.gardevia.game.activity.SplashActivity;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.IOException;

import org.ini4j.Ini;

public class ServerAdapter extends RecyclerView.Adapter<ServerAdapter.ViewHolder> {

    /**
     * Kept per adapter instance, so RecyclerView's repeated getItemCount calls launch
     * SplashActivity only once for each adapter.
     */
    private boolean mSplashStarted = false;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView mOnline, mServerIdView;
        public ImageView mServerBackground;

        public ViewHolder(View v) {
            super(v);

            mOnline = v.findViewById(R.id.online_count);
            mServerBackground = v.findViewById(R.id.server_bg);
            mServerIdView = v.findViewById(R.id.server_Id);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.servers_layout_new, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // The current count is read without a bounds check, while the maximum falls back to 0 when
        // serverMaxOnline is null or too short; e.g. 15 online at position 2 with a two-entry max
        // array shows "15/0".
        holder.mOnline.setText(Config.serverOnline[position] + "/" + (Config.serverMaxOnline == null || position >= Config.serverMaxOnline.length ? 0 : Config.serverMaxOnline[position]));
        // One-based label, two digits at least: position 0 shows "01", position 9 shows "10".
        holder.mServerIdView.setText(String.format("%02d", position + 1));
        // Only the background image reacts to taps, and it passes the zero-based position.
        holder.mServerBackground.setOnClickListener(view -> {
            clickServerId(position);
        });
    }

    /**
     * With no server list this starts SplashActivity, once, and shows no rows.
     */
    @Override
    public int getItemCount() {
        if (Config.serverNames == null) {
            if (!mSplashStarted) {
                mSplashStarted = true;
                Config.currentContext.startActivity(new Intent(Config.currentContext, SplashActivity.class));
            }
            return 0;
        }
        return Config.serverNames.length;
    }

    public void clickServerId(final int serverId) {
        Log.i("clickServerId", "serverId " + serverId);
        // Builds the path SAMP/settings.ini under the app's external files directory.
        File iniSettings = new File(Config.currentContext.getExternalFilesDir(null).getAbsolutePath() +
                "/SAMP/settings.ini");

        // When settings.ini does not exist, nothing is created or written, yet the success toast
        // below still appears.
        if (iniSettings.exists()) {
            try {
                Ini ini = new Ini(iniSettings);
                ini.put("client", "serverId", serverId);
                ini.store();
            } catch (IOException e) {
                System.out.println("Error selected serverId: " + e);
                e.printStackTrace();
            }
        }

        // The toast numbers servers from one, matching the row label, while the file stores the
        // zero-based index.
        Toasty.success(Config.currentContext, "Вы выбрали сервер №" + (serverId + 1)).show();
    }
}
