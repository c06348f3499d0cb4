/*
 * Displays a web page in a WebView that fills the fragment and has JavaScript enabled; the page
 * address arrives through newInstance and is kept in the fragment arguments.
 */
package com.mivirel.orbitsmarthome.shared;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class OrbitHelpFragment extends Fragment
{
    private static final String URL = "help_fragment_url_key";

    public static OrbitHelpFragment newInstance(String url)
    {
        Bundle args = new Bundle();
        args.putString(URL, url);
        OrbitHelpFragment fragment = new OrbitHelpFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        Bundle args = getArguments();
        if(args != null)
        {
            // A missing or null URL argument falls back to a built-in default page; with no
            // arguments at all, the WebView is returned blank.
            webView.loadUrl(args.getString(URL, "http://help.example/"));
        }
        return webView;
    }
}
