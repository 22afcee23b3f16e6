package com.prirono.bio2.ble;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/** Starts advertising this user to nearby peers; the scanner's stop item stops it. */
public class AdvertiserFragment extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        requireContext().startService(new Intent(requireContext(), AdvertiserService.class));
    }
}
