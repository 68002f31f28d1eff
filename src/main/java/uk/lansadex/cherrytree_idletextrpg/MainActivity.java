package uk.lansadex.cherrytree_idletextrpg;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The game screen that Welcome's Continue opens.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
