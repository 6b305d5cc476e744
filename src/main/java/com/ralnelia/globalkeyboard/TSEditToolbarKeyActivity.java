/*
 * Lets the user choose the ten characters of the number-pad toolbar, one per EditText, and stores
 * them in SettingsStore on save. onCreate wires the ten fields and labels by index. loadKeys then
 * fills the fields from the stored key string and loads the current skin into the preview. Every
 * text change runs collectKeys, which rebuilds the ten-character string and pushes it to the
 * preview. Blank fields fall back to their stored character. The save button stores that same
 * string through saveKeys and then finishes.
 */
package com.ralnelia.globalkeyboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnelia.cjk.tsbigkeyboard.R;
import com.ralnelia.gkbd.framework.TSActivity;
import com.ralnelia.gkbd.settings.SettingsStore;
import com.ralnelia.gkbd.skin.SkinDefaults;
import com.ralnelia.gkbd.skin.SkinInfo;
import com.ralnelia.gkbd.util.ScreenUtil;
import com.ralnelia.gkbd.view.toolbar.TSNumPadToolbarPreview;

public class TSEditToolbarKeyActivity extends TSActivity implements TextWatcher {


    private EditText[] editFields;
    private TextView[] labelViews;
    private TSNumPadToolbarPreview preview;

    private String keyString;
    private SkinInfo skin;

    /**
     * Field ids run in display order 1 to 9 then 0. Index i here pairs with tvNumIds[i] and with
     * character i of the key string.
     */
    private static int[] etNumIds={
        R.id.et_num_1
        ,R.id.et_num_2
        ,R.id.et_num_3
        ,R.id.et_num_4
        ,R.id.et_num_5
        ,R.id.et_num_6
        ,R.id.et_num_7
        ,R.id.et_num_8
        ,R.id.et_num_9
        ,R.id.et_num_0
    };

    private static int[] tvNumIds={
        R.id.tv_num_1
        ,R.id.tv_num_2
        ,R.id.tv_num_3
        ,R.id.tv_num_4
        ,R.id.tv_num_5
        ,R.id.tv_num_6
        ,R.id.tv_num_7
        ,R.id.tv_num_8
        ,R.id.tv_num_9
        ,R.id.tv_num_0
    };




    /**
     * NEW_TASK is set so the activity can be started from a Context that is not an Activity.
     */
    public static void start(Context context){
        Intent intent=new Intent(android.content.Intent.ACTION_VIEW);
        intent.setClass(context, TSEditToolbarKeyActivity.class);
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        context.startActivity(intent);
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_toolbarkey_activity);

        editFields=new EditText[10];
        labelViews=new TextView[10];

        Button btn_save=(Button)findViewById(R.id.btn_save);
        Button btn_cancel=(Button)findViewById(R.id.btn_cancel);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveKeys();
                finish();
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        float mTextSize=0;
        for(int i=0;i<10;i++){
            editFields[i]=(EditText)findViewById(etNumIds[i]);
            labelViews[i]=(TextView)findViewById(tvNumIds[i]);
            editFields[i].setFocusable(true);
            editFields[i].setTag(String.valueOf(i));
            // On focus gain the current text is kept in the tag and the cursor is moved to the
            // end. On focus loss an empty field gets that tag back, so clearing a field and
            // leaving it restores its previous character.
            editFields[i].setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    EditText et= (EditText) v;
                    if(hasFocus){
                        CharSequence text=et.getText();
                        et.setTag(text);
                        et.setText(text);
                        if(null!=text)
                            et.setSelection(text.length());
                    }else {
                        CharSequence text=et.getText();
                        if(null==text || text.length()<1){
                            CharSequence tag=(CharSequence)et.getTag();
                            if( null!=tag){
                                et.setText(tag);
                            }
                        }
                    }
                }
            });
            editFields[i].addTextChangedListener(this);
            // Labels follow the id order: (i+1)%10 gives 1 for i=0 up to 9 for i=8, and 0 for i=9.
            labelViews[i].setText((i+1)%10 + ".");
            // The size is taken once, from the first field: 80% of its pixel text size, converted
            // by ScreenUtil.pixelToDip. It is then applied to every label and field through
            // setTextSize(float), which reads the value in scaled pixels.
            if (0==mTextSize) {
                mTextSize = editFields[i].getTextSize() * 0.8F;
                mTextSize = ScreenUtil.pixelToDip(mTextSize);
            }
            labelViews[i].setTextSize(mTextSize);
            editFields[i].setTextSize(mTextSize);
        }
        preview=(TSNumPadToolbarPreview)findViewById(R.id.preview_toolbar);

        loadKeys();
    }



    private void loadKeys(){
        SettingsStore settings=SettingsStore.getInstance(this);
        // keyString must hold at least ten characters, since charAt(0) to charAt(9) are read here
        // and again as fallbacks in collectKeys.
        keyString=settings.getNumpadKeys();

        for(int i=0;i<10;i++){
            // setText fires the text watcher, so collectKeys runs for each field while loading;
            // preview is already assigned by then.
            editFields[i].setText(String.valueOf(keyString.charAt(i)));
        }

        try {
            // The skin is loaded only once per activity. An unknown skin id falls back to the
            // default skin, and any exception leaves skin null before it is handed to the preview.
            if (null == skin) {
                SkinDefaults skinDefaults = SkinDefaults.getInstance(this);
                String skinId = settings.getCurrentSkin();
                skin = skinDefaults.getSkin(skinId);
                if (null == skin)
                    skin = SkinDefaults.getDefaultSkin(this);
                skin.load();
            }
        }catch (Exception ex){
            skin = null;
        }


        preview.setSkin(skin);
        preview.setString(keyString);

    }


    @Override
    protected void onDestroy(){
        if(null!=skin){
            skin.release();
            skin=null;
        }
        super.onDestroy();
    }


    @Override
    public void onHandleMessage(int what, Object obj) {
    }



    /**
     * A blank or whitespace-only field takes keyString's character at the same index; any other
     * field gives the first character of its trimmed text. Example: stored "1234567890" with the
     * third field holding "  xy" gives "12x4567890". Any exception leaves the empty result.
     */
    private String collectKeys(){
        String result="";
        try{
            StringBuffer sb=new StringBuffer();
            for(int i=0;i<10;i++){
                CharSequence text =editFields[i].getText();
                if (null==text || text.length()<1) {
                    sb.append(keyString.charAt(i));
                    continue;
                }
                String s=text.toString().trim();
                if (s.length() < 1) {
                    sb.append(keyString.charAt(i));
                    continue;
                }
                sb.append(s.charAt(0));
            }
            result=sb.toString();
            if(null!=preview)
                preview.setString(sb.toString());
        }catch (Exception ex){
        }
        return result;
    }

    public void saveKeys(){
        // The stored string is rebuilt from the fields as they stand at the moment of the save
        // click.
        String newKey=collectKeys();

        SettingsStore settings=SettingsStore.getInstance(this);
        settings.setNumpadKeys(newKey);
    }


    @Override
    protected void onStop(){
        super.onStop();
    }


    @Override
    public void afterTextChanged(Editable s) {
        collectKeys();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, int start, int before, int count) {
        collectKeys();
    }
}
