/*
 * Builds the about page from the acerca_de layout and appends the installed package's version name
 * to the localized version label.
 */
package com.galrozo.operadorremoto;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * About page: app name, version and maker.
 */
public class AcercaDe extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.acerca_de, container, false);
        String version = "";
        try {
            // The version is read from the package manager for this app's own package. If the
            // lookup throws NameNotFoundException, the label ends with an empty version.
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // sin versión
        }
        ((TextView) rootView.findViewById(R.id.txVersion)).setText(getString(R.string.version) + " " + version);
        return rootView;
    }
}
