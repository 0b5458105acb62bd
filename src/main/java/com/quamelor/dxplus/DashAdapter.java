/*
 * Drives a RecyclerView dashboard whose layout for each row is picked by the row's ReportItem id.
 * Ids 1900 to 1902 build a summary row, a picture row and a four-block grid, 1998 and 1999 build
 * title and section rows, and any other id gets an empty row. Row text comes partly from the item
 * and partly from public string fields that the owning screen sets before binding. Taps on
 * summary, picture and grid cells send a code packed by ReportFormatter.packInts to the TVDash
 * context. Section action icons route to a screen type chosen by the mode given to setListMode,
 * which must run before title rows are created because TitleHolder reads the mode in its
 * constructor.
 */
package com.quamelor.dxplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quamelor.R;
import com.quamelor.dxconf.TVCouleg;
import com.quamelor.dxconf.TVListeArt;
import com.quamelor.dxconf.TVListeCli;
import com.quamelor.dxconf.TVModiArt;
import com.quamelor.dxconf.TVModiCli;
import com.quamelor.dxconf.TVPrmDocs;
import com.quamelor.invoice.TVListeFac;
import com.quamelor.invoice.TVModiFac;
import com.quamelor.moteur.FileStorage;
import com.quamelor.moteur.ReportFormatter;
import com.quamelor.moteur.ReportItem;

import java.util.ArrayList;

public class DashAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Text for the 1900 row. These public fields are read only when a row binds, so after changing
     * them the owner has to rebind the row, for example with notifyItemChanged, before the screen
     * shows the new text.
     */
    public String actLabel;
    public String yearLabel;
    public String vtNumber;
    public String totLabel;
    public String totValue;

    /**
     * Shown under the picture for image code 2; princLabel is shown for code 3.
     */
    public String swapLabel;
    public String princLabel;

    /**
     * Block totals for the 1902 row, each written to the matching trimN value view.
     */
    public String trim1Value;
    public String trim2Value;
    public String trim3Value;
    public String trim4Value;

    /**
     * Month values for the 1902 row. trimNMonthM fills cell M of block N, and names run GRAPH_m1
     * to GRAPH_m12 across the blocks in order, so trim2Month1Value sits under GRAPH_m4.
     */
    public String trim1Month1Value;
    public String trim1Month2Value;
    public String trim1Month3Value;

    public String trim2Month1Value;
    public String trim2Month2Value;
    public String trim2Month3Value;

    public String trim3Month1Value;
    public String trim3Month2Value;
    public String trim3Month3Value;

    public String trim4Month1Value;
    public String trim4Month2Value;
    public String trim4Month3Value;

    /**
     * Kept by reference, not copied, so the caller's later edits show up in getItemCount and on
     * the next bind.
     */
    private ArrayList<ReportItem> items = null;

    private LayoutInflater inflater;
    /**
     * Chooses which screen type receives section-row icon taps and whether title rows get the
     * flash handlers. It stays 0 until setListMode is called, and 0 matches none of the handled
     * codes.
     */
    private int mode;
    private final Context context;

    /**
     * Loaded once in the constructor and applied to every title label.
     */
    private Typeface typeface = null;

    /**
     * Shared singletons used for settings, string resources, debug logging, theme colours and code
     * packing.
     */
    FileStorage storage = FileStorage.getInstance();
    ReportFormatter formatter = ReportFormatter.getInstance();

    /**
     * On taps the context is cast to TVDash and other screen types, so it must be the hosting
     * screen itself and not an application context.
     */
    public DashAdapter(Context context, ArrayList<ReportItem> data, boolean phoneLayout) {
        this.inflater = LayoutInflater.from(context);
        this.items = data;
        this.context = context;
        typeface = Typeface.createFromAsset(context.getAssets(), "Aero.ttf");
    }

    /**
     * Forwards a section-row tap to the hosting TVDash, together with the adapter position of the
     * tapped row.
     */
    private void handleItemClick(View v, int position) {
        ((TVDash) context).onItemClick(v, position);
    }

    /**
     * The view type is the item's id, so the id alone picks the layout in onCreateViewHolder. Ids
     * outside the five handled ones render as empty rows.
     */
    private int getItemType(int position) {
        return items.get(position).getId();
    }

    // Arrange the font size
    private int getTextSize() {
        // Adds 4 to the stored display size, so a stored 14 gives 18sp. Section labels use it when
        // created, and sub-labels use it again at bind.
        int size = storage.getDisplayTextSize();
        size = size + 4;
        return size;
    }

    /**
     * Maps an action code to a drawable, and several codes share one icon: 433, 430, 420, 412 and
     * 416 all give icon_del. A code not listed leaves res at 0, so the view keeps whatever image
     * it had, which on a recycled row is the previous row's icon.
     */
    private void setActionIcon(ImageView imageView, int icon) {

        int res = 0;
        switch (icon) {
            case 436: {
                res = R.drawable.icon_reinit;
                break;
            }
            case 433: {
                res = R.drawable.icon_del;
                break;
            }
            case 432: {
                res = R.drawable.icon_add;
                break;
            }
            case 431: {
                res = R.drawable.icon_facval;
                break;
            }
            case 430: {
                res = R.drawable.icon_del;
                break;
            }
            case 429: {
                res = R.drawable.icon_histo;
                break;
            }

            case 427: {
                res = R.drawable.icon_param;
                break;
            }
            case 426: {
                res = R.drawable.icon_add;
                break;
            }
            case 424: {
                res = R.drawable.icon_cadon;
                break;
            }
            case 425: {
                res = R.drawable.icon_cadoff;
                break;
            }
            case 422: {
                res = R.drawable.icon_cadon;
                break;
            }
            case 423: {
                res = R.drawable.icon_cadoff;
                break;
            }
            case 420: {
                res = R.drawable.icon_del;
                break;
            }
            case 435:
            case 418: {
                res = R.drawable.icon_main;
                break;
            }
            case 414:
            case 409: {
                res = R.drawable.icon_param;
                break;
            }
            case 415:
            case 410: {
                res = R.drawable.icon_io;
                break;
            }
            case 413:
            case 408: {
                res = R.drawable.icon_add;
                break;
            }
            case 412: {
                res = R.drawable.icon_del;
                break;
            }
            case 419: {
                res = R.drawable.icon_add;
                break;
            }
            case 417: {
                res = R.drawable.icon_add;
                break;
            }
            case 416: {
                res = R.drawable.icon_del;
                break;
            }
            case 411: {
                res = R.drawable.icon_avoir;
                break;
            }
            case 434:
            case 421: {
                res = R.drawable.icon_depl;
                break;
            }
        }
        if (res > 0) {
            imageView.setImageResource(res);
        }
    }

    /**
     * Packs a plain code with 0 through ReportFormatter.packInts. Every click handler here reads
     * its tag back as a Long, so tags set elsewhere in this adapter also come from this method.
     */
    private long packLongValue(int value) {
        return formatter.packInts(0, value);
    }

    /**
     * Gives one view a fixed code tag and a click that sends that tag to TVDash.onGraphTap. Holder
     * constructors call it, so the code stays with the view across recycling.
     */
    private void bindTagClick(View view, int code) {

        long lPack = packLongValue(code);
        view.setTag(Long.valueOf(lPack));

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Long lVal = (Long) v.getTag();
                ((TVDash) context).onGraphTap(lVal);
            }
        });

    }

    /**
     * Works like bindTagClick for a label and its value together, so tapping either one sends the
     * same code.
     */
    private void bindTagClicks(View labelView, View valueView, int code) {

        long lPack = packLongValue(code);
        labelView.setTag(Long.valueOf(lPack));
        labelView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Long lVal = (Long) v.getTag();
                ((TVDash) context).onGraphTap(lVal);
            }
        });

        valueView.setTag(Long.valueOf(lPack));
        valueView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Long lVal = (Long) v.getTag();
                ((TVDash) context).onGraphTap(lVal);
            }
        });

    }

    /**
     * Sets the view to a drawable that ReportFormatter.createWatermarkDrawable builds from the
     * given resource.
     */
    private void loadImage(ImageView v, int resource) {
        v.setImageDrawable(formatter.createWatermarkDrawable(context, resource, 1000));
    }

    /**
     * Holder for the fallback row used when the view type matches no layout; nothing is bound to
     * it.
     */
    public class VideHolder extends RecyclerView.ViewHolder {

        VideHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Title row built with the asset font at 34sp; onBindViewHolder later resizes it by title
     * length.
     */
    public class TitleHolder extends RecyclerView.ViewHolder {

        TextView titleLabel;
        ProgressBar progressBar;
        ImageView icon;
        ImageView flash;

        TitleHolder(View itemView) {
            super(itemView);

            titleLabel = (TextView) itemView.findViewById(R.id.id_lib);
            titleLabel.setTypeface(typeface);
            titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            icon = (ImageView) itemView.findViewById(R.id.id_icon);
            flash = (ImageView) itemView.findViewById(R.id.id_flash);
            // The mode is read once, when the holder is built. Title rows created before
            // setListMode(136) never get these handlers, and rows built in mode 136 keep them
            // after a later mode change.
            if (mode == 136) {
                flash.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap makes the flash image faintly visible and plays the flashy
                        // animation. Bind resets its alpha to 0, which hides it but does not stop
                        // taps.
                        v.setAlpha((float) (0.1));
                        v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.flashy));
                    }
                });
                // A long tap sends code 428, packed like the row tags, to the TVListeFac toolbar
                // handler and writes a debug log line. Returning true consumes the event, so no
                // plain click follows.
                flash.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        ((TVListeFac) context).onToolbarAction(formatter.packInts(0, 428));
                        storage.logDebug("SQL", "YES MAN FINFINFINFIN LONG CLICK");
                        return true;
                    }
                });
            }
        }
    } // END OF TITLE HOLDER

    /**
     * Section row: a label, a sub-label and up to three action icons, with the number of visible
     * icons set per item at bind.
     */
    public class SectionHolder extends RecyclerView.ViewHolder {

        TextView label;
        TextView subLabel;
        ImageView action2;
        ImageView action1;
        ImageView action0;

        SectionHolder(View itemView) {
            super(itemView);

            label = (TextView) itemView.findViewById(R.id.id_lib);
            // The size is set here when the row is created. Bind sets the sub-label size again but
            // not the label's, so a changed stored size reaches labels only in newly created rows.
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, getTextSize());
            subLabel = (TextView) itemView.findViewById(R.id.id_libsup);
            subLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, getTextSize());
            action2 = (ImageView) itemView.findViewById(R.id.id_actb2);
            action1 = (ImageView) itemView.findViewById(R.id.id_actb1);
            action0 = (ImageView) itemView.findViewById(R.id.id_actb0);

            // A tap anywhere on the row goes to TVDash.onItemClick; the icons get their own
            // listeners at bind.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time, not kept from creation, because the holder
                    // is reused for other positions.
                    int position = getAdapterPosition();
                    handleItemClick(v, position);
                }
            });
        }
    }  // END OF SECTION HOLDER

    /**
     * Replaces the icon's click listener at every bind. At tap time the listener reads the tag and
     * hands it to the handler of the screen type that matches the mode. A mode outside the listed
     * codes makes the tap do nothing, and the context must be of the matching screen type or the
     * cast fails.
     */
    private void setItemClick(final ImageView v, final int position) {

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v2) {
                Long lVal = (Long) v2.getTag();

                if (mode == 130) {
                    ((TVListeCli) context).onItemAction(lVal);
                }

                if (mode == 131) {
                    ((TVModiCli) context).onCommandClick(lVal);
                }

                if (mode == 132) {
                    ((TVListeArt) context).onMenuAction(lVal);
                }

                if (mode == 133) {
                    ((TVModiArt) context).onMenuAction(lVal);
                }

                if (mode == 135) {
                    ((TVPrmDocs) context).onMenuAction(lVal);
                }
                if (mode == 136) {
                    ((TVListeFac) context).onToolbarAction(lVal);
                }
                if (mode == 137) {
                    ((TVModiFac) context).onActionCode(lVal);
                }

                if (mode == 143) {
                    ((TVCouleg) context).onRowAction(lVal);
                }
            }
        });
    }

    /**
     * Returns the entry from the shared list itself, so changes to it show on the next bind.
     */
    public ReportItem getItem(int position) {
        return items.get(position);
    }

    public void onItemChanged(int position) {
    }

    /**
     * Title holders read the mode once when they are built, while icon taps read it each time, so
     * call this before the list is first shown.
     */
    public void setListMode(int param_mode, int param_model) {
        mode = param_mode;
    }

    /**
     * Counterparts of RowAdapter.setSubMode/setValueMode, called the same way by TVDash. The
     * dashboard rows read neither value, so both do nothing.
     */
    public void setDisplayLevel(int level) {
    }

    public void setDisplayMode(int displayMode) {
    }

    public void onItemRemoved(int position) {
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return getItemType(position);
    }

    /**
     * Reads the item's fields first, then fills the holder according to its view type. Rows 1900
     * and 1902 take their text from the adapter's public fields instead of the item, and the empty
     * row binds nothing.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

        int val1, val2, val3;
        String sLib, sLibSup, sDesc;

        ReportItem item = items.get(position);

        // Common data to all
        val1 = item.getQuantity();
        val2 = item.getUnitPrice();
        // These three values serve different rows: as action codes for section rows, val1 as the
        // picture code for image rows, and val3 as the progress switch for title rows.
        val3 = item.getFlag();
        sLib = item.getTitle();
        sLibSup  = item.getSubtitle();
        sDesc  = item.getDescription();
        int idAnnuaire  = item.getId();
        // Type
        int type = item.getCategory();

        // The holder's own view type is the one it was created for, so it matches the holder class
        // in the casts below.
        int itemViewType = viewHolder.getItemViewType();
        switch (itemViewType) {
            case (1900): {  // ACTION HOLDER
                ActionHolder aHolder = (ActionHolder) viewHolder;
                aHolder.actButton.setText(actLabel);
                aHolder.yearButton.setText(yearLabel);
                aHolder.vtNumberView.setText(vtNumber);
                aHolder.totLabelView.setText(totLabel);
                aHolder.totValueView.setText(totValue);

                // Theme colour 5 is used for the buttons and totals and colour 6 for the total
                // label. The colours are applied again on every bind, so a theme change shows once
                // the row is rebound.
                aHolder.actButton.setTextColor(formatter.themeColor(5));
                aHolder.yearButton.setTextColor(formatter.themeColor(5));
                aHolder.vtNumberView.setTextColor(formatter.themeColor(5));
                aHolder.totLabelView.setTextColor(formatter.themeColor(6));
                aHolder.totValueView.setTextColor(formatter.themeColor(5));

                break;
            } // case ACTION HOLDER

            case (1901): { // IMAGE HOLDER = specific
                ImageHolder imageHolder = (ImageHolder) viewHolder;

                // Only codes 1 to 3 load a picture, and storage supplies the file path for that
                // code. decodeFile returns null for a file it cannot decode, which clears the
                // view, while an exception skips the update and leaves the old picture.
                if ((val1 == 1) || (val1 == 2) || (val1 == 3)) {
                    try {
                        String imgPath = storage.getImageByType(val1);
                        Bitmap myBitmap = BitmapFactory.decodeFile(imgPath);
                        imageHolder.principalImage.setImageBitmap(myBitmap);
                    } catch (Exception e) {
                    }
                }

                // Code 1 shows the picture alone. The label and swap button are hidden, and shown
                // again for the other codes when the row is recycled.
                imageHolder.imageName.setVisibility(View.VISIBLE);
                imageHolder.swapButton.setVisibility(View.VISIBLE);
                if (val1 == 1) {
                    // This tag sets the code that a picture tap sends: 603 here, 604 for code 2
                    // and 606 for code 3.
                    imageHolder.principalImage.setTag(packLongValue(603));
                    imageHolder.imageName.setVisibility((View.INVISIBLE));
                    imageHolder.swapButton.setVisibility((View.INVISIBLE));
                    break;
                }

                // Codes 2 and 3 differ only in their tags and label: code 2 sends 604 and 605 with
                // swapLabel, and code 3 sends 606 and 607 with princLabel.
                if (val1 == 2) {
                    imageHolder.principalImage.setTag(packLongValue(604));
                    imageHolder.imageName.setText(swapLabel);
                    imageHolder.imageName.setTextColor(formatter.themeColor(5));
                    imageHolder.swapButton.setTag(packLongValue(605));
                    loadImage(imageHolder.swapButton, R.drawable.icon_ref);
                    break;
                }

                if (val1 == 3) {
                    imageHolder.principalImage.setTag(packLongValue(606));
                    imageHolder.imageName.setText(princLabel);
                    imageHolder.imageName.setTextColor(formatter.themeColor(5));
                    imageHolder.swapButton.setTag(packLongValue(607));
                    loadImage(imageHolder.swapButton, R.drawable.icon_ref);
                    break;
                }
                // Any other code sets no tags, so the views keep the tags from the row the holder
                // last showed.
                break;
            } // end of IMAGE HOLDER

            case (1902): { // TRIM HOLDER
                TrimHolder trimHolder = (TrimHolder) viewHolder;
                // Block names come from the string resources DASH_t1p to DASH_t4p and the values
                // from the trimN fields, both looked up on every bind.
                trimHolder.trim1Name.setText(storage.getStringResource("DASH_t1p"));
                trimHolder.trim1ValueView.setText(trim1Value);
                trimHolder.trim2Name.setText(storage.getStringResource("DASH_t2p"));
                trimHolder.trim2ValueView.setText(trim2Value);
                trimHolder.trim3Name.setText(storage.getStringResource("DASH_t3p"));
                trimHolder.trim3ValueView.setText(trim3Value);
                trimHolder.trim4Name.setText(storage.getStringResource("DASH_t4p"));
                trimHolder.trim4ValueView.setText(trim4Value);

                trimHolder.trim1Name.setTextColor(formatter.themeColor(5));
                trimHolder.trim1ValueView.setTextColor(formatter.themeColor(5));
                trimHolder.trim2Name.setTextColor(formatter.themeColor(5));
                trimHolder.trim2ValueView.setTextColor(formatter.themeColor(5));
                trimHolder.trim3Name.setTextColor(formatter.themeColor(5));
                trimHolder.trim3ValueView.setTextColor(formatter.themeColor(5));
                trimHolder.trim4Name.setTextColor(formatter.themeColor(5));
                trimHolder.trim4ValueView.setTextColor(formatter.themeColor(5));

                // Each block holds three month cells, filled in block order from GRAPH_m1 through
                // GRAPH_m12.
                trimHolder.trim1Month1Name.setText(storage.getStringResource("GRAPH_m1"));
                trimHolder.trim1Month1ValueView.setText(trim1Month1Value);
                trimHolder.trim1Month2Name.setText(storage.getStringResource("GRAPH_m2"));
                trimHolder.trim1Month2ValueView.setText(trim1Month2Value);
                trimHolder.trim1Month3Name.setText(storage.getStringResource("GRAPH_m3"));
                trimHolder.trim1Month3ValueView.setText(trim1Month3Value);

                trimHolder.trim2Month1Name.setText(storage.getStringResource("GRAPH_m4"));
                trimHolder.trim2Month1ValueView.setText(trim2Month1Value);
                trimHolder.trim2Month2Name.setText(storage.getStringResource("GRAPH_m5"));
                trimHolder.trim2Month2ValueView.setText(trim2Month2Value);
                trimHolder.trim2Month3Name.setText(storage.getStringResource("GRAPH_m6"));
                trimHolder.trim2Month3ValueView.setText(trim2Month3Value);

                trimHolder.trim3Month1Name.setText(storage.getStringResource("GRAPH_m7"));
                trimHolder.trim3Month1ValueView.setText(trim3Month1Value);
                trimHolder.trim3Month2Name.setText(storage.getStringResource("GRAPH_m8"));
                trimHolder.trim3Month2ValueView.setText(trim3Month2Value);
                trimHolder.trim3Month3Name.setText(storage.getStringResource("GRAPH_m9"));
                trimHolder.trim3Month3ValueView.setText(trim3Month3Value);

                trimHolder.trim4Month1Name.setText(storage.getStringResource("GRAPH_m10"));
                trimHolder.trim4Month1ValueView.setText(trim4Month1Value);
                trimHolder.trim4Month2Name.setText(storage.getStringResource("GRAPH_m11"));
                trimHolder.trim4Month2ValueView.setText(trim4Month2Value);
                trimHolder.trim4Month3Name.setText(storage.getStringResource("GRAPH_m12"));
                trimHolder.trim4Month3ValueView.setText(trim4Month3Value);

                // Month cells use theme colour 6, while block totals above use colour 5.
                trimHolder.trim1Month1Name.setTextColor(formatter.themeColor(6));
                trimHolder.trim1Month1ValueView.setTextColor(formatter.themeColor(6));
                trimHolder.trim1Month2Name.setTextColor(formatter.themeColor(6));
                trimHolder.trim1Month2ValueView.setTextColor(formatter.themeColor(6));
                trimHolder.trim1Month3Name.setTextColor(formatter.themeColor(6));
                trimHolder.trim1Month3ValueView.setTextColor(formatter.themeColor(6));
                trimHolder.trim2Month1Name.setTextColor(formatter.themeColor(6));
                trimHolder.trim2Month1ValueView.setTextColor(formatter.themeColor(6));
                trimHolder.trim2Month2Name.setTextColor(formatter.themeColor(6));
                trimHolder.trim2Month2ValueView.setTextColor(formatter.themeColor(6));
                trimHolder.trim2Month3Name.setTextColor(formatter.themeColor(6));
                trimHolder.trim2Month3ValueView.setTextColor(formatter.themeColor(6));
                trimHolder.trim3Month1Name.setTextColor(formatter.themeColor(6));
                trimHolder.trim3Month1ValueView.setTextColor(formatter.themeColor(6));
                trimHolder.trim3Month2Name.setTextColor(formatter.themeColor(6));
                trimHolder.trim3Month2ValueView.setTextColor(formatter.themeColor(6));
                trimHolder.trim3Month3Name.setTextColor(formatter.themeColor(6));
                trimHolder.trim3Month3ValueView.setTextColor(formatter.themeColor(6));
                trimHolder.trim4Month1Name.setTextColor(formatter.themeColor(6));
                trimHolder.trim4Month1ValueView.setTextColor(formatter.themeColor(6));
                trimHolder.trim4Month2Name.setTextColor(formatter.themeColor(6));
                trimHolder.trim4Month2ValueView.setTextColor(formatter.themeColor(6));
                trimHolder.trim4Month3Name.setTextColor(formatter.themeColor(6));
                trimHolder.trim4Month3ValueView.setTextColor(formatter.themeColor(6));
                break;
            } // end of TRIM HOLDER

            // ********* BASE CLASS ********
            case (1999): {  // SECTION HOLDER
                SectionHolder secHolder = (SectionHolder) viewHolder;
                secHolder.label.setText(sLib);
                // A null subtitle also passes this test. An empty one clears the recycled row's.
                if (!"".equals(sLibSup)) {
                    secHolder.subLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, getTextSize());
                    secHolder.subLabel.setText(sLibSup);
                } else {
                    secHolder.subLabel.setText("");
                }

                // All three icons are hidden first, so a recycled row does not keep icons from an
                // earlier row that had more actions.
                secHolder.action2.setVisibility(View.INVISIBLE);
                secHolder.action1.setVisibility(View.INVISIBLE);
                secHolder.action0.setVisibility(View.INVISIBLE);

                // The category sets how many icons show: 1 shows action2 only, 2 adds action1, and
                // 3 adds action0. For category 2 with flag 433 and unit price 432, action2 shows
                // icon_del and sends 433, and action1 shows icon_add and sends 432. Any other
                // category shows no icons.
                if ((type == 1) || (type == 2) || (type == 3)) {
                    secHolder.action2.setVisibility(View.VISIBLE);
                    secHolder.action2.setTag(packLongValue(val3)); // param3
                    // Each icon's tag and icon come from the same value, so the code a tap sends
                    // matches the picture shown.
                    setItemClick(secHolder.action2, position);
                    setActionIcon(secHolder.action2, val3);
                }

                if ((type == 2) || (type == 3)) {
                    secHolder.action1.setVisibility(View.VISIBLE);
                    secHolder.action1.setTag(packLongValue(val2)); // param2
                    setItemClick(secHolder.action1, position);
                    setActionIcon(secHolder.action1, val2);
                }

                if (type == 3) {
                    secHolder.action0.setVisibility(View.VISIBLE);
                    secHolder.action0.setTag(packLongValue(val1));
                    setItemClick(secHolder.action0, position);
                    setActionIcon(secHolder.action0, val1);
                }

                break;
            } // case SECTION HOLDER

            case (1998): {  // TITLE HOLDER
                TitleHolder titleHolder = (TitleHolder) viewHolder;
                int myTextSize = 34;
                // Later checks override earlier ones, so the longest matching threshold wins. A
                // 19-character title gets 21sp and a 25-character one gets 19sp. At 12 characters
                // or fewer, the title keeps the default 34sp.
                if (sLib.length() > 12) {
                    myTextSize = 32;
                }
                if (sLib.length() > 15) {
                    myTextSize = 27;
                }
                if (sLib.length() > 18) {
                    myTextSize = 21;
                }
                if (sLib.length() > 20) {
                    myTextSize = 19;
                }
                if (myTextSize > 0) {
                    titleHolder.titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, myTextSize);
                }
                titleHolder.titleLabel.setText(sLib);
                // Theme colour 7 is applied on every bind.
                titleHolder.titleLabel.setTextColor((formatter.themeColor(7)));

                ProgressBar bar = titleHolder.progressBar;

                // The progress bar shows only when the flag is 1; otherwise it is GONE and takes
                // no space.
                if (val3  == 1 ) {
                    bar.setVisibility(View.VISIBLE);
                } else {
                    bar.setVisibility(View.GONE);
                }
                // Each bind hides the icon and makes the flash fully transparent again, undoing
                // the 0.1 alpha from an earlier tap on a recycled row.
                titleHolder.icon.setVisibility(View.INVISIBLE);
                titleHolder.flash.setAlpha(0);
                break;
            } // case TITLE HOLDER
        } // END OF SWITCH
    }

    /**
     * Each handled view type has its own layout and holder class. onBindViewHolder casts by the
     * same numbers, so adding a type needs a case in both methods.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // infalte the item Layout
        switch (viewType) {
            case 1900: { // ACTION HOLDER = specific
                View v = inflater.inflate(R.layout.da_tel_act_vtes, parent, false);
                return new ActionHolder(v);
            }

            case 1901: { // IMAGE HOLDER = specific
                View v = inflater.inflate(R.layout.da_tel_img, parent, false);
                return new ImageHolder(v);
            }

            case 1902: { // TRIM HOLDER = specific
                View v = inflater.inflate(R.layout.da_tel_trims, parent, false);
                return new TrimHolder(v);
            }

            // *****************************************************************

            case 1998: { // TITLE HOLDER
                View v = inflater.inflate(R.layout.row_tit, parent, false);
                return new TitleHolder(v);
            }
            case 1999: { // SECTION HOLDER
                View v = inflater.inflate(R.layout.row_sec, parent, false);
                return new SectionHolder(v);
            }
        }

        // Fallback for any other view type: an empty row, with the unmatched type written to the
        // debug log.
        View v = inflater.inflate(R.layout.row_vide, parent, false);
        VideHolder holder = new VideHolder(v);
        storage.logDebug("SQL", String.format("VIDE VIDE !!!!! %d", viewType));
        return holder;
    }

    public class ImageHolder extends RecyclerView.ViewHolder {

        TextView imageName;
        ImageView swapButton;
        ImageView principalImage;

        ImageHolder(View itemView) {
            super(itemView);
            imageName = (TextView) itemView.findViewById(R.id.img_name);

            swapButton = (ImageView) itemView.findViewById(R.id.img_swap);

            principalImage = (ImageView) itemView.findViewById(R.id.img_princ);

            // A picture tap sends whatever tag the last bind set (603, 604 or 606) to
            // TVDash.onGraphTap.
            principalImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Long lVal = (Long) v.getTag();
                    ((TVDash) context).onGraphTap(lVal);
                }
            });

            // A plain tap on the swap button sends its tag (605 or 607) and the row's current
            // adapter position to TVDash.onGraphLongTap.
            swapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Long lVal = (Long) v.getTag();
                    int itemPosition = getAdapterPosition();
                    ((TVDash) context).onGraphLongTap(lVal, itemPosition);
                }
            });
        }    }

    public class ActionHolder extends RecyclerView.ViewHolder {

        TextView actButton;
        TextView yearButton;
        TextView vtNumberView;
        TextView totLabelView;
        TextView totValueView;

        ActionHolder(View itemView) {
            super(itemView);

            actButton = (TextView) itemView.findViewById(R.id.act_btn);
            yearButton = (TextView) itemView.findViewById(R.id.year_btn);
            vtNumberView = (TextView) itemView.findViewById(R.id.vt_nb);
            totLabelView = (TextView) itemView.findViewById(R.id.tot_lib);
            totValueView = (TextView) itemView.findViewById(R.id.tot_value);

            // The codes are fixed per holder: 600 and 601 for the two buttons, and 602 shared by
            // the count view and both total views, so those three send the same code.
            bindTagClick(actButton, 600);
            bindTagClick(yearButton, 601);
            bindTagClick(vtNumberView, 602);
            bindTagClicks(totLabelView, totValueView, 602);

        }
    }

    public class TrimHolder extends RecyclerView.ViewHolder {

        View trim1;
        View trim2;
        View trim3;
        View trim4;

        TextView trim1Name;
        TextView trim2Name;
        TextView trim3Name;
        TextView trim4Name;
        TextView trim1ValueView;
        TextView trim2ValueView;
        TextView trim3ValueView;
        TextView trim4ValueView;

        TextView trim1Month1Name;
        TextView trim1Month2Name;
        TextView trim1Month3Name;

        TextView trim2Month1Name;
        TextView trim2Month2Name;
        TextView trim2Month3Name;

        TextView trim3Month1Name;
        TextView trim3Month2Name;
        TextView trim3Month3Name;

        TextView trim4Month1Name;
        TextView trim4Month2Name;
        TextView trim4Month3Name;

        TextView trim1Month1ValueView;
        TextView trim1Month2ValueView;
        TextView trim1Month3ValueView;

        TextView trim2Month1ValueView;
        TextView trim2Month2ValueView;
        TextView trim2Month3ValueView;

        TextView trim3Month1ValueView;
        TextView trim3Month2ValueView;
        TextView trim3Month3ValueView;

        TextView trim4Month1ValueView;
        TextView trim4Month2ValueView;
        TextView trim4Month3ValueView;

        TrimHolder(View itemView) {
            super(itemView);

            // All four blocks reuse the same child ids, so each lookup below searches inside one
            // block's view to reach that block's cells.
            trim1 = itemView.findViewById(R.id.trim1);
            trim2 = itemView.findViewById(R.id.trim2);
            trim3 = itemView.findViewById(R.id.trim3);
            trim4 = itemView.findViewById(R.id.trim4);

            trim1Name = (TextView) trim1.findViewById(R.id.trim_name);
            trim1ValueView = (TextView) trim1.findViewById(R.id.trim_value);
            trim2Name = (TextView) trim2.findViewById(R.id.trim_name);
            trim2ValueView = (TextView) trim2.findViewById(R.id.trim_value);
            trim3Name = (TextView) trim3.findViewById(R.id.trim_name);
            trim3ValueView = (TextView) trim3.findViewById(R.id.trim_value);
            trim4Name = (TextView) trim4.findViewById(R.id.trim_name);
            trim4ValueView = (TextView) trim4.findViewById(R.id.trim_value);

            trim1Month1Name = (TextView) trim1.findViewById(R.id.month1_name);
            trim1Month1ValueView = (TextView) trim1.findViewById(R.id.month1_value);
            trim1Month2Name = (TextView) trim1.findViewById(R.id.month2_name);
            trim1Month2ValueView = (TextView) trim1.findViewById(R.id.month2_value);
            trim1Month3Name = (TextView) trim1.findViewById(R.id.month3_name);
            trim1Month3ValueView = (TextView) trim1.findViewById(R.id.month3_value);

            trim2Month1Name = (TextView) trim2.findViewById(R.id.month1_name);
            trim2Month1ValueView = (TextView) trim2.findViewById(R.id.month1_value);
            trim2Month2Name = (TextView) trim2.findViewById(R.id.month2_name);
            trim2Month2ValueView = (TextView) trim2.findViewById(R.id.month2_value);
            trim2Month3Name = (TextView) trim2.findViewById(R.id.month3_name);
            trim2Month3ValueView = (TextView) trim2.findViewById(R.id.month3_value);

            trim3Month1Name = (TextView) trim3.findViewById(R.id.month1_name);
            trim3Month1ValueView = (TextView) trim3.findViewById(R.id.month1_value);
            trim3Month2Name = (TextView) trim3.findViewById(R.id.month2_name);
            trim3Month2ValueView = (TextView) trim3.findViewById(R.id.month2_value);
            trim3Month3Name = (TextView) trim3.findViewById(R.id.month3_name);
            trim3Month3ValueView = (TextView) trim3.findViewById(R.id.month3_value);

            trim4Month1Name = (TextView) trim4.findViewById(R.id.month1_name);
            trim4Month1ValueView = (TextView) trim4.findViewById(R.id.month1_value);
            trim4Month2Name = (TextView) trim4.findViewById(R.id.month2_name);
            trim4Month2ValueView = (TextView) trim4.findViewById(R.id.month2_value);
            trim4Month3Name = (TextView) trim4.findViewById(R.id.month3_name);
            trim4Month3ValueView = (TextView) trim4.findViewById(R.id.month3_value);

            // Block totals send 401 to 404. Month cells send 500 to 511 in block order, so block 3
            // month 2 sends 507.
            bindTagClicks(trim1Name, trim1ValueView, 401);
            bindTagClicks(trim2Name, trim2ValueView, 402);
            bindTagClicks(trim3Name, trim3ValueView, 403);
            bindTagClicks(trim4Name, trim4ValueView, 404);

            bindTagClicks(trim1Month1Name, trim1Month1ValueView, 500);
            bindTagClicks(trim1Month2Name, trim1Month2ValueView, 501);
            bindTagClicks(trim1Month3Name, trim1Month3ValueView, 502);

            bindTagClicks(trim2Month1Name, trim2Month1ValueView, 503);
            bindTagClicks(trim2Month2Name, trim2Month2ValueView, 504);
            bindTagClicks(trim2Month3Name, trim2Month3ValueView, 505);

            bindTagClicks(trim3Month1Name, trim3Month1ValueView, 506);
            bindTagClicks(trim3Month2Name, trim3Month2ValueView, 507);
            bindTagClicks(trim3Month3Name, trim3Month3ValueView, 508);

            bindTagClicks(trim4Month1Name, trim4Month1ValueView, 509);
            bindTagClicks(trim4Month2Name, trim4Month2ValueView, 510);
            bindTagClicks(trim4Month3Name, trim4Month3ValueView, 511);

        }
    }

}
