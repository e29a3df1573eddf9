/*
 * Opens com.gardevia.core.GTASA and finishes itself at once, so this activity does not stay on the
 * back stack.
 */
package com.gardevia.game;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class GTASA extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, com.gardevia.core.GTASA.class));
        finish();
    }

}
