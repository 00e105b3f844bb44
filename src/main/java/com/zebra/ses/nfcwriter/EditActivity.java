/*
 * onCreate fixes the path from the intent and fills the text field. onSave, wired from the layout,
 * later writes the field back over that same path. Any read failure, including a null or missing
 * path, closes the screen before editing can start.
 */
package com.zebra.ses.nfcwriter;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Shows the text of the XML profile named by "NFCFileName" and saves it back to that file.
 */
public class EditActivity extends AppCompatActivity {

    private String fileName;
    private EditText textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);

        fileName=getIntent().getStringExtra("NFCFileName");
        textView=findViewById(R.id.text);

        try {
            // The buffer is sized from the file's length. A null path throws from new File here
            // and lands in the catch below.
            byte[] text=new byte[(int)new File(fileName).length()];
            FileInputStream inputStream=new FileInputStream(fileName);
            inputStream.read(text);
            inputStream.close();
            textView.setText(new String(text,"UTF-8"));
        } catch(Exception ex) {
            Log.e("NFCWriter-EditAct","Not valid file :"+fileName);
            Toast.makeText(this,R.string.notvalid,Toast.LENGTH_LONG).show();
            finish();
        }
    }

    public void onSave(View view) {
        try {
            FileOutputStream outputStream=new FileOutputStream(fileName);
            outputStream.write(textView.getText().toString().getBytes("UTF-8"));
            outputStream.close();
            finish();
            overridePendingTransition(0,0);
        } catch(Exception ex) {
            // On a write failure the screen stays open, so the edited text is kept and the save
            // can be tried again.
            Toast.makeText(this,R.string.failed,Toast.LENGTH_LONG).show();
        }
    }
}
