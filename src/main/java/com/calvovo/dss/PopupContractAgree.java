package com.calvovo.dss;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

// Shows the service agreement; MainActivity opens it when the contract check asks for it.
public class PopupContractAgree extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup_contract);

        findViewById(R.id.popup_contract_agree).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }
}
