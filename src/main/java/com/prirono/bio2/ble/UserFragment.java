/*
 * Shows one user's avatar and a one-line summary taken from m_currentUsr. The field must be set
 * before the view is created, since onCreateView reads it without a null check. showUsrInfo
 * refreshes an existing view and removes the fragment when no user is set.
 */
package com.prirono.bio2.ble;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prirono.bio2.R;

public class UserFragment extends Fragment {

    public UserDetail m_currentUsr = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ble_usr_detail, container, false);
        ImageView img    = (ImageView)    view.findViewById(R.id.usr_image);
        img.setImageBitmap(m_currentUsr.imagedata);
        // %s keeps the name as stored, while %S upper-cases the gender. For example, name "abc",
        // gender "f", age 30, ranking 5 and distance 2 give "abc F 30 R05 2".
        String info = String.format("%s %S %02d R%02d %d", m_currentUsr.customer_name,
                m_currentUsr.customer_gender, m_currentUsr.customer_age,
                m_currentUsr.customer_ranking, m_currentUsr.distance);
        TextView txtInfo = (TextView) view.findViewById(R.id.txt_user_info);
        txtInfo.setText(info);
        return view;
    }
    public void showUsrInfo()
    {
        // With no user set the fragment removes itself instead of drawing. Otherwise getView() is
        // used directly, so this must be called only while the view exists.
        if (m_currentUsr==null)
        {
            Log.e("GreenHouse", "Current user is null");
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
            return;
        }
        ImageView img    = (ImageView)    getView().findViewById(R.id.usr_image);
        img.setImageBitmap(m_currentUsr.imagedata);

        // Unlike onCreateView, %S here upper-cases the name too, so the same user reads "ABC F 30
        // R05 2" after a refresh.
        String info = String.format("%S %S %02d R%02d %d", m_currentUsr.customer_name,
                m_currentUsr.customer_gender, m_currentUsr.customer_age,
                m_currentUsr.customer_ranking, m_currentUsr.distance);
        TextView txtInfo = (TextView) getView().findViewById(R.id.txt_user_info);
        txtInfo.setText(info);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }


}
