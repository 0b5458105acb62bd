/*
 * Shows a four-choice skin picker and reports the tapped choice back to the calling screen. open
 * stores the context and the current index in fields, then showSkinDialog builds an AlertDialog
 * from the fen_skin layout, swaps in the highlighted image for the stored index, and gives each
 * image a click handler. Each handler casts the stored context to TVDivers, passes its skin number
 * from 1 to 4 to applySkinColor and dismisses the dialog. The context given to open must therefore
 * be a TVDivers, or a tap throws ClassCastException.
 */
package com.quamelor.dxconf;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.quamelor.R;
import com.quamelor.moteur.BaseActivity;

public class SkinDialog extends BaseActivity
    {
    /**
     * Set by open and used twice: to build the dialog, and at tap time as the TVDivers that
     * receives the chosen skin.
     */
    private  Context context = null;
    private AlertDialog dialog = null;
    /**
     * showSkinDialog reads this field to pick the highlighted image; its own parameter of the same
     * name is not read.
     */
    private int skinIndex = 0;

    void showSkinDialog( final int skinIndex )
        {
        Context ctx = this.context;
        AlertDialog.Builder builder = new AlertDialog.Builder( ctx, R.style.dialogCustom );
        // Kept in a field so that the click handlers, which run later, can dismiss it.
        dialog = builder.create();
        dialog.setOnDismissListener( new DialogInterface.OnDismissListener()
            {
            @Override
            public void onDismiss( DialogInterface dialog )
                {
                }
            });
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with no parent, so its root view is looked up and handed to the
        // dialog as its content.
        View layout = inflater.inflate( R.layout.fen_skin, null);
        ViewGroup root = (ViewGroup) layout.findViewById( R.id.layout_root );

        ImageView sk1 = (ImageView) root.findViewById( R.id.sk1 );
        ImageView sk2 = (ImageView) root.findViewById( R.id.sk2 );
        ImageView sk3 = (ImageView) root.findViewById( R.id.sk3 );
        ImageView sk4 = (ImageView) root.findViewById( R.id.sk4 );

        // the currently selected skin is shown with its highlighted image
        if( this.skinIndex==1 ) sk1.setImageResource( R.drawable.skin1s );
        if( this.skinIndex==2 ) sk2.setImageResource( R.drawable.skin2s );
        if( this.skinIndex==3 ) sk3.setImageResource( R.drawable.skin3s );
        if( this.skinIndex==4 ) sk4.setImageResource( R.drawable.skin4s );

        // Zero spacing on all four sides lets the skin layout fill the dialog's content area.
        dialog.setView( root, 0, 0, 0, 0 );
        dialog.show();
        styleDialog( dialog, false );
        sk1.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick( View view )
                {
                // The cast happens only when an image is tapped, not when the dialog opens.
                TVDivers divers = (TVDivers)context;
                divers.applySkinColor( 1 );
                dialog.dismiss();
                }
            });
        sk2.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick( View view )
                {
                TVDivers divers = (TVDivers)context;
                divers.applySkinColor( 2 );
                dialog.dismiss();
                }
            });
        sk3.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick( View view )
                {
                TVDivers divers = (TVDivers)context;
                divers.applySkinColor( 3 );
                dialog.dismiss();
                }
            });
        sk4.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick( View view )
                {
                TVDivers divers = (TVDivers)context;
                divers.applySkinColor( 4 );
                dialog.dismiss();
                }
            });
        }

    /**
     * Context and index must be stored before showSkinDialog, which reads both fields. An index
     * outside 1 to 4 leaves every image unhighlighted.
     */
    void open( Context context, int skinIndex )
        {
        this.context = context;
        this.skinIndex = skinIndex;
        showSkinDialog( skinIndex );
        }
    }
