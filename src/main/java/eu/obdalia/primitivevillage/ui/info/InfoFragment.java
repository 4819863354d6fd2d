/*
 * Dialog with app information: four buttons that each open an external page through openLink, a
 * close button, and a version line read from the package manager.
 */
package eu.obdalia.primitivevillage.ui.info;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.ui.PVDialog;

public class InfoFragment extends PVDialog {

    public static InfoFragment newInstance() {
        return new InfoFragment();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate view
        View v = inflater.inflate(R.layout.info_fragment, container, false);

        TextView version = v.findViewById(R.id.infoVersion);

        // Each handler passes a fixed address to openLink when its view is tapped.
        v.findViewById(R.id.linksGame).setOnClickListener(view -> openLink("https://game-maker.example/primvill/"));
        v.findViewById(R.id.linksDiscord).setOnClickListener(view -> openLink("http://www.discord.gg/invite/nYFcxZM"));
        v.findViewById(R.id.linksLingonberryGames).setOnClickListener(view -> openLink("https://game-studio.example/"));
        v.findViewById(R.id.linksTranslate).setOnClickListener(view -> openLink("https://game-maker.example/pv-tr/"));

        // Close button
        v.findViewById(R.id.infoClose).setOnClickListener(view -> dismiss());
        try {
            // Looks up this app's own package entry. Its versionName and versionCode are
            // substituted into the infoVersion string resource.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_ACTIVITIES);
            version.setText(getString(R.string.infoVersion, pInfo.versionName, pInfo.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup throws a checked exception, which is caught here and replaced by fixed
            // fallback text so the dialog still opens.
            version.setText("Failed to get version");
        }

        return v;

    }

}
