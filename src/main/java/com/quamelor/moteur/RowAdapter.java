/*
 * Feeds a RecyclerView with ReportItem rows of many layouts and sends user actions on those rows
 * back to the hosting screen. Each item's id is its view type: onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder fills it from the item's texts and its integer fields
 * (quantity, unit price, flag, category, priority, count). The screen number stored by setScreen,
 * and the modes from setValueMode and setSubMode, change keyboards, icons and line modes while
 * binding. Clicks, focus loss, segment choices and editor actions are forwarded by casting the
 * context to the screen class chosen by that number. The public helpers read or change items found
 * by their quantity field, and clearEditFocus commits a pending text edit through the focus
 * listener.
 */
package com.quamelor.moteur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quamelor.R;
import com.quamelor.dxconf.TVCouleg;
import com.quamelor.dxconf.TVDivers;
import com.quamelor.dxconf.TVEmails;
import com.quamelor.dxconf.TVFamilles;
import com.quamelor.dxconf.TVListeArt;
import com.quamelor.dxconf.TVListeCli;
import com.quamelor.dxconf.TVLogs;
import com.quamelor.dxconf.TVModExport;
import com.quamelor.dxconf.TVModiArt;
import com.quamelor.dxconf.TVModiCli;
import com.quamelor.dxconf.TVPrmDocs;
import com.quamelor.dxconf.TVPrmEnt;
import com.quamelor.dxconf.TVSupData;
import com.quamelor.invoice.TVInfosArt;
import com.quamelor.invoice.TVListeFac;
import com.quamelor.invoice.TVModiFac;

import java.util.ArrayList;
import java.util.Date;

public class RowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Backing list given to the constructor and kept as the same reference. Binding and the
     * helpers below change its ReportItem objects in place (count, flag, title), so the caller's
     * list shows those changes. It must be non-null once the adapter is attached, since
     * getItemCount calls size on it.
     */
    private ArrayList<ReportItem> items = null;
    private LayoutInflater inflater ;
    private final Context context;
    /**
     * Shared singletons taken when the adapter is built: storage supplies text sizes, strings,
     * date formatting and debug logging, settings supplies the spell check and discount modes, and
     * formatter supplies colors, packed tags and icon drawables.
     */
    FileStorage storage = FileStorage.getInstance();
    AppSettings settings = AppSettings.getInstance();
    ReportFormatter formatter = ReportFormatter.getInstance();
    /**
     * Screen number from setScreen. Every dispatch method compares it with fixed numbers and casts
     * context to the class paired with that number, so the context must be an instance of that
     * class or the cast throws ClassCastException. The default 0 matches no case, so rows bound
     * before setScreen forward nothing.
     */
    private int screenId;
    /**
     * Picks which item field the plain text row (type 2003) tests for its check icon: 1 keeps the
     * quantity, 2 uses the unit price, 3 the flag, and any other value tests 0.
     */
    private int subMode = 0;
    /**
     * Picks which item field valueIdAt returns for edit tags: 1 quantity, 2 unit price, 3 flag,
     * any other value 0.
     */
    private int valueMode = 0;
    /**
     * Loaded once in the constructor and applied to every title label when its holder is created.
     */
    private Typeface typeface;
    /**
     * Edit field that currently has focus, as recorded by the listener from setFocusListener;
     * clearEditFocus uses it to force the focus-loss path that saves the text.
     */
    private EditText focusedEdit = null;

    /**
     * CONSTRUCTOR
     */
    public RowAdapter(Context context, ArrayList<ReportItem> data, boolean horizontal) {
        // The same context serves for inflation and as the target of every forwarded event, so it
        // has to be the hosting screen, not an application context.
        this.inflater = LayoutInflater.from(context);
        this.items = data;
        this.context = context;
        // Typeface.createFromAsset throws if the font file is absent from the assets, so adapter
        // creation fails in that case.
        this.typeface = Typeface.createFromAsset(context.getAssets(),
                "Aero.ttf");
    }

    /**
     * Installs one checked-change listener on a segmented group. The listener turns the checked
     * button id into its child index and forwards that index, with the group's packed tag, to the
     * handler of the current screen. count is the number of buttons the row layout holds (2, 3 or
     * 4 from the holders) and bounds the search.
     */
    private void setSegmentListener(SegmentedRadioGroup segStatus, final int count) {

        RadioGroup.OnCheckedChangeListener listener =
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkId) {
                        // The tag is the packed Long set by onBindViewHolder from the item's
                        // quantity and unit price, so the cast holds for bound rows.
                        Long tag = (Long) group.getTag();
                        // A null tag means the group is being bound. Checks made by setChecked
                        // while binding are dropped here.
                        if (tag == null) return;
                        // index stays 0 when none of the first count children has checkId.
                        // Example: with three buttons and the third checked, the loop stops at i1
                        // = 2 and 2 is forwarded.
                        int index = 0;
                        for (int i1 = 0; i1 < count; i1++) {
                            RadioButton button = (RadioButton) group.getChildAt(i1);
                            if (button.getId() == checkId) {
                                index = i1;
                                break;
                            }
                        }
                        // Screens 131, 133, 145 and 141 each receive the choice; on any other
                        // screen it is dropped. Every forward is also logged with the tag narrowed
                        // to its low 32 bits by intValue, and the index.
                        if (screenId == 131) {
                            ((TVModiCli) context).onOptionChanged(tag, index);
                            storage.logDebug("SRG", String.format("%d %d", tag.intValue(), index));
                        }
                        if (screenId == 133) {
                            ((TVModiArt) context).onImpactChanged(tag, index);
                            storage.logDebug("SRG", String.format("%d %d", tag.intValue(), index));
                        }
                        if (screenId == 145) {
                            ((TVEmails) context).onSettingChanged(tag, index);
                            storage.logDebug("SRG", String.format("%d %d", tag.intValue(), index));
                        }
                        if (screenId == 141) {
                            ((TVDivers) context).onValueChanged(tag, index);
                            storage.logDebug("SRG", String.format("%d %d", tag.intValue(), index));
                        }
                    }
                };

        // setOnCheckedChangeListener replaces any earlier listener; the holders call this once in
        // their constructors, so the listener stays with the view across recycling and reads the
        // row's current tag on each change.
        segStatus.setOnCheckedChangeListener(listener);
    }

    private void bindSegment(String[] array, int index, SegmentedRadioGroup group, int flagValue) {
        if (array.length > index) {
            if (array[index] != null) {
                RadioButton RB = (RadioButton) group.getChildAt(index);
                RB.setText(array[index]);
                if (flagValue == index) RB.setChecked(true);
            }
        }
    }

    /**
     * Maps a menu entry code to its drawable; any code not listed, and 2308 itself, gives
     * blanc_help. Menu rows call this only for codes above 0.
     */
    private int iconIdForHelp(int quantity) {
        int n_icon = R.drawable.blanc_help;
        switch (quantity) {
            case 2301:
                n_icon = R.drawable.blanc_dpers;
                break;
            case 2302:
                n_icon = R.drawable.blanc_ident;
                break;
            case 2303:
                n_icon = R.drawable.blanc_graph;
                break;
            case 2304:
                n_icon = R.drawable.blanc_exemples;
                break;
            case 2305:
                n_icon = R.drawable.blanc_accomp;
                break;
            case 2306:
                n_icon = R.drawable.blanc_params;
                break;
            case 2307:
                n_icon = R.drawable.blanc_postes;
                break;
            case 2308:
                n_icon = R.drawable.blanc_help;
                break;
            case 2309:
                n_icon = R.drawable.blanc_import;
                break;
            case 2310:
                n_icon = R.drawable.blanc_suppr;
                break;
            case 2410:
                n_icon = R.drawable.blanc_news;
                break;
            case 2402:
                n_icon = R.drawable.blanc_email;
                break;
            case 2403:
                n_icon = R.drawable.blanc_atouts;
                break;
            case 2404:
                n_icon = R.drawable.blanc_export;
                break;
            case 2405:
                n_icon = R.drawable.blanc_centr;
                break;
            case 2406:
                n_icon = R.drawable.blanc_comp;
                break;
            case 2407:
                n_icon = R.drawable.blanc_award;
                break;
            case 2408:
                n_icon = R.drawable.blanc_obj;
                break;

        }
        return n_icon;
    }

    /**
     * Attaches a focus listener that forwards the edited text when the field loses focus and
     * records the field in focusedEdit when it gains it. pos is the adapter position at bind time,
     * captured by the closure; binding calls this again on each bind, and the new listener
     * replaces the old one, so pos follows the row now shown.
     */
    private void setFocusListener(EditText edit, final int pos) {

        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // The tag is the packed Long set while binding, carrying the value chosen by
                    // valueIdAt and the unit price.
                    Long tag = (Long) v.getTag();
                    String title;
                    // v is the EditText itself: findViewById returns the view when its own id
                    // matches, and both edit holders find their field by id_lib.
                    EditText edit = (EditText) v.findViewById(R.id.id_lib);
                    title = "";
                    boolean unchanged = false;
                    // Any exception while reading the stored title, such as
                    // IndexOutOfBoundsException for a position no longer in the list or a
                    // NullPointerException from a null title, ends the handler without forwarding
                    // anything.
                    try {
                        String previous = items.get(pos).getTitle();
                        if (edit.getText() != null)
                            title = edit.getText().toString().trim();
                        // The new text is trimmed before comparing with the stored title. Example:
                        // stored "Dupont" and typed " Dupont " compare equal, so nothing is
                        // forwarded.
                        unchanged = previous.equals(title);
                    } catch (Exception E)
                    {
                        return;
                    }
                    if (unchanged) return;

                    // Each screen listed below receives the tag and the new text; screens not
                    // listed receive nothing. The item's title is not changed here, so later
                    // comparisons still use the bound title unless it is replaced elsewhere, for
                    // example through setTextById.
                    storage.logDebug("SORTIE1", title);
                    if (screenId == 147) {
                        ((TVFamilles) context).saveName(tag,title);
                    }

                    if (screenId == 131) {
                        ((TVModiCli) context).onTextEntered(tag, title);
                    }

                    if (screenId == 133) {
                        ((TVModiArt) context).onTextEdited(tag, title);
                    };

                    if (screenId == 134) {
                        ((TVPrmEnt) context).onTextChanged(tag, title);
                    };

                    if (screenId == 135) {
                        ((TVPrmDocs) context).onDocSelected(tag, title);
                    };

                    if (screenId == 137) {
                        ((TVModiFac) context).onRowAction(tag, title);
                    };

                    if (screenId == 138) {
                        ((TVInfosArt) context).onCodeSelected(tag, title);
                    }

                    if (screenId == 143) {
                        ((TVCouleg) context).onCommand(tag, title);
                    }
                    if (screenId == 145) {
                        ((TVEmails) context).saveField(tag, title);
                    }

                    // Reached only after the text changed; the early returns above leave
                    // focusedEdit as it was.
                    focusedEdit = null;
                } else {
                    // Recording the field lets clearEditFocus force the loss branch above, which
                    // is how a pending edit gets forwarded.
                    focusedEdit = (EditText) v;
                }
            }
        });
    }

    /**
     * Forwards a row tap, with the tapped view and the position from getAdapterPosition, to the
     * screen class chosen by screenId. Screens not listed, such as 153, do nothing on a row tap.
     */
    private void dispatchClick(View v, final int pos) {
        switch(screenId) {
            case 137:
                ((TVModiFac) context).onItemClick(v, pos);
                break;
            case 135:
                ((TVPrmDocs) context).onRowClick(v, pos);
                break;
            case 155:
                ((TVModExport) context).onItemClick(v, pos);
                break;
            case 144:
                ((TVSupData) context).onRowClick(v, pos);
                break;
            case 134:
                ((TVPrmEnt) context).onItemClick(v, pos);
                break;
            case 133:
                ((TVModiArt) context).onItemClicked(v, pos);
                break;
            case 136:
                ((TVListeFac) context).onItemClick(v, pos);
                break;
            case 130:
                ((TVListeCli) context).onItemClick(v, pos);
                break;
            case 131:
                ((TVModiCli) context).onItemClick(v, pos);
                break;
            case 145:
                ((TVEmails) context).onItemClick(v, pos);
                break;
            case 141:
                ((TVDivers) context).onItemClick(v, pos);
                break;
            case 143:
                ((TVCouleg) context).onItemClick(v, pos);
                break;
            case 138:
                ((TVInfosArt) context).onItemClick(v, pos);
                break;
            case 132:
                ((TVListeArt) context).onItemClick(v,pos);
                break;
            case 147:
                ((TVFamilles) context).onItemClick(v,pos);
                break;
        }

    }

    /**
     * Only screens 130 and 132 react to a long press; TvHolder still consumes the long press on
     * every screen by returning true.
     */
    private void dispatchLongClick(View v, final int pos) {
        switch(screenId) {
            case 130:
                ((TVListeCli) context).onItemLongClick(v, pos);
                break;
            case 132:
                ((TVListeArt) context).onItemLongClick(v, pos);
                break;
        }

    }



    /**
     * The item id doubles as the RecyclerView view type, so items with equal ids share a layout
     * and a pool of recycled holders.
     */
    private int itemTypeAt(int position) {
        return items.get(position).getId();
    }

    /**
     * Used for edit tags; the mode is set through setValueMode and has to be set before the edit
     * rows are bound to take effect.
     */
    private int valueIdAt(int position) {
        int id = 0;
        if (valueMode == 1) id = items.get(position).getQuantity();
        if (valueMode == 2) id = items.get(position).getUnitPrice();
        if (valueMode == 3) id = items.get(position).getFlag();
        return id;
    }

    // font methods
    private int smallTextSize() {
        // Adding and subtracting 4 cancels, so this is the stored display size; medium and large
        // below both add 4. Example: a stored size of 14 gives 14 here and 18 for the other two.
        return storage.getDisplayTextSize()+4-4;
    }
    private int mediumTextSize() {
        return storage.getDisplayTextSize()+4;
    }
    private int largeTextSize() {
        return storage.getDisplayTextSize()+4;
    }

    /**
     * Chooses the action icon for a code and draws it through applyIcon. Several codes share one
     * icon (add, delete, parameters and so on); codes not listed leave the view's drawable
     * unchanged.
     */
    private void bindIcon(ImageView icon, int id) {

        switch(id) {
            case 418:
            case 435:
            case 437:
                applyIcon(icon, R.drawable.icon_main);
                break;
            case 421:
            case 434:
                applyIcon(icon, R.drawable.icon_depl);
                break;
            case 411:
                applyIcon(icon, R.drawable.icon_avoir);
                break;
            case 409:
            case 414:
            case 427:
                applyIcon(icon, R.drawable.icon_param);
                break;
            case 410:
            case 415:
                applyIcon(icon, R.drawable.icon_io);
                break;
            case 436:
                applyIcon(icon, R.drawable.icon_reinit);
                break;
            case 408:
            case 413:
            case 417:
            case 419:
            case 426:
            case 432:
            case 438:
            case 440:
                applyIcon(icon, R.drawable.icon_add);
                break;
            case 412:
            case 416:
            case 420:
            case 430:
            case 433:
            case 439:
            case 441:
            case 442:
                applyIcon(icon, R.drawable.icon_del);
                break;
            case 423:
            case 425:
                applyIcon(icon, R.drawable.icon_cadoff);
                break;
            case 422:
            case 424:
                applyIcon(icon, R.drawable.icon_cadon);
                break;
            case 429:
                applyIcon(icon, R.drawable.icon_histo);
                break;
            case 431:
                applyIcon(icon, R.drawable.icon_facval);
                break;
            case 443:
                applyIcon(icon, R.drawable.icon_rech_fin);
                break;
        }
    }

    /**
     * Replaces only the top padding, converting dp to pixels with dpToPx; left, right and bottom
     * keep their current values. Example: 8 dp at density 2.0 gives 16 px.
     */
    private void setPaddingDp(View v, int dp_padding) {

        int padding_in_px = dpToPx(dp_padding);
        v.setPadding(v.getPaddingLeft(), padding_in_px, v.getPaddingRight(), v.getPaddingBottom());

    }

    /**
     * Wraps the resource in the formatter's watermark drawable, passing 1000 as its third
     * argument.
     */
    private void applyIcon(ImageView icon, int resID) {
        icon.setImageDrawable(formatter.createWatermarkDrawable(context, resID, 1000));
    }
    /**
     * Wires the delete icon of a selected row: screens 135 and 137 receive entryId, and 147
     * receives entryId with flag. Binding passes the item's flag as id and its unit price as qte,
     * and both are captured at bind time.
     */
    private void setActionListener(ImageView leftIcon, int id, int qte) {
        final int entryId = id;
        final int flag = qte;
        leftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (screenId == 135) {
                    ((TVPrmDocs) context).deleteRow(entryId);
                }
                if (screenId == 137) {
                    ((TVModiFac) context).deleteLine(entryId);
                }
                if (screenId == 147) {
                    ((TVFamilles) context).deleteEntry(entryId, flag);
                }
            }
        });
    }

    /**
     * Makes the tapped row the single selected one among priority-1 rows: every priority-1 item
     * gets count 0, then this item gets 1. Example: rows A and B both priority 1 with A selected;
     * tapping B's left icon sets A to 0 and B to 1, so after the refresh A shows its select icon
     * again and B shows the delete icon.
     */
    private void setSelectListener(ImageView leftIcon, final ReportItem item) {
        leftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int m = 0; m < items.size(); m++) {
                    ReportItem item1 = items.get(m);
                    int priority = item1.getPriority();
                    if (priority == 1) item1.setCount(0);
                }

                item.setCount(1);
                // A full refresh is needed because the count change can touch any priority-1 row
                // in the list, not only the tapped one.
                notifyDataSetChanged();
            }
        });
    }
    /**
     * Sends the Long tag found on the clicked icon to the handler of the current screen. The tag
     * is read at click time, so a recycled icon sends the tag of the row it was last bound to.
     */
    private void setTagClickListener(ImageView icon, int code) {
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Long tag = (Long) view.getTag();
                if (screenId == 130) {
                    ((TVListeCli) context).onItemAction(tag);
                }

                if (screenId == 131) {
                    ((TVModiCli) context).onCommandClick(tag);
                }
                if (screenId == 132) {
                    ((TVListeArt) context).onMenuAction(tag);
                }
                if (screenId == 133) {
                    ((TVModiArt) context).onMenuAction(tag);
                }
                if (screenId == 135) {
                    ((TVPrmDocs) context).onMenuAction(tag);
                }
                if (screenId == 136) {
                    ((TVListeFac) context).onToolbarAction(tag);
                }
                if (screenId == 137) {
                    ((TVModiFac) context).onActionCode(tag);
                }

                if (screenId == 143) {
                    ((TVCouleg) context).onRowAction(tag);
                }

                if (screenId == 147) {
                    ((TVFamilles) context).onActionSelected(tag);
                }

                if (screenId == 153) {
                    ((TVLogs) context).onMonthClick(tag);
                }

            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // On récupère ici le type de la ligne en fonction de son Id
    @Override
    public int getItemViewType(int position) {
        return itemTypeAt(position);
    }

    // create the viewholder object
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each known view type inflates its own layout and holder; 2000 and 2024 both build edit
        // rows but with different layouts and binding rules.
        switch(viewType) {
            case 1998: {
                View view = inflater.inflate(R.layout.row_tit, parent, false);
                return new TitleHolder(view);
            }
            case 1999: {
                View view = inflater.inflate(R.layout.row_sec, parent, false);
                return new SectionHolder(view);
            }
            case 2010: {
                View view = inflater.inflate(R.layout.row_atel, parent, false);
                return new ImageHolder(view);
            }
            case 2000: {
                View view = inflater.inflate(R.layout.row_et, parent, false);
                EditHolder holder = new EditHolder(view);
                return holder;
            }
            case 2003: {
                View view = inflater.inflate(R.layout.row_tv, parent, false);
                TvHolder holder = new TvHolder(view);
                return holder;
            }
            case 2016: {
                View view = inflater.inflate(R.layout.row_sec2s3, parent, false);
                TextHolder holder = new TextHolder(view);
                return holder;
            }
            case 2017: {
                View view = inflater.inflate(R.layout.row_tv3l, parent, false);
                TV3Holder holder = new TV3Holder(view);
                return holder;
            }
            case 2018: {
                View view = inflater.inflate(R.layout.row_menu_one, parent, false);
                MenuOneHolder holder = new MenuOneHolder(view);
                return holder;
            }
            case 2019: {
                View view = inflater.inflate(R.layout.row_menu_two, parent, false);
                MenuTwoHolder holder = new MenuTwoHolder(view);
                return holder;
            }
            case 2020: {
                View view = inflater.inflate(R.layout.row_seg2, parent, false);
                Segment2Holder holder = new Segment2Holder(view);
                return holder;
            }
            case 2021: {
                View view = inflater.inflate(R.layout.row_seg3, parent, false);
                Segment3Holder holder = new Segment3Holder(view);
                return holder;
            }
            case 2022: {
                View view = inflater.inflate(R.layout.row_coul, parent, false);
                ColorHolder holder = new ColorHolder(view);
                return holder;
            }
            case 2015: {
                View view = inflater.inflate(R.layout.row_droite, parent, false);
                RightHolder holder = new RightHolder(view);
                return holder;
            }
            case 2023: {
                View view = inflater.inflate(R.layout.row_eff, parent, false);
                EffectHolder holder = new EffectHolder(view);
                return holder;
            }
            case 2014: {
                View view = inflater.inflate(R.layout.row_norec, parent, false);
                NoRecordHolder holder = new NoRecordHolder(view);
                return holder;
            }
            case 2025: {
                View view = inflater.inflate(R.layout.row_seg4, parent, false);
                Segment4Holder holder = new Segment4Holder(view);
                return holder;
            }
            case 2024: {
                View view = inflater.inflate(R.layout.row_etspe, parent, false);
                SpecialEditHolder holder = new SpecialEditHolder(view);
                return holder;
            }

        }
        // Reached for any id without a case above; the blank row is logged with its type and stays
        // unbound, since onBindViewHolder has no case for EmptyHolder.
        View view = inflater.inflate(R.layout.row_vide, parent, false);
        EmptyHolder holder = new EmptyHolder(view);
        storage.logDebug("SQL", String.format("VIDE VIDE !!!!! %d", viewType));
        return holder;

    }

    // configure the cell
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
        // Each field is read once; the three ints mean different things per row type, such as icon
        // codes, field codes, segment choices or a color.
        ReportItem item = items.get(position);
        int quantite = item.getQuantity();
        int prix = item.getUnitPrice();
        int flag = item.getFlag();
        String title = item.getTitle();
        String subtitle  = item.getSubtitle();
        String description  = item.getDescription();
        item.getId();
        // The category decides which optional icons section, text and right rows show, and marks
        // radio items (value 4) for selectRadioItem.
        int type = item.getCategory();

        // The holder's view type equals the item id returned by getItemViewType, so each cast
        // below matches the holder built for that type.
        switch (h.getItemViewType()) {
            case 1998: {

                TitleHolder holder = (TitleHolder) h;
                holder.label.setText(title);
                holder.label.setTextColor(formatter.themeColor(7));
                // Long titles shrink from the 38 sp set in TitleHolder: over 12 characters 32,
                // over 15 27, over 18 21, over 20 19. Each test overwrites the previous one, so a
                // 17-character title ends at 27; titles of 12 or fewer characters skip setTextSize
                // and keep the current size.
                int size = 0;
                if (title.length() > 12) size = 32;
                if (title.length() > 15) size = 27;
                if (title.length() > 18) size = 21;
                if (title.length() > 20) size = 19;
                if (size>0)
                    holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);

                // A flag of 1 shows the progress spinner; setTitleValue changes this flag on the
                // first title row.
                if (flag == 1) {
                    holder.progress.setVisibility(View.VISIBLE);
                } else {
                    holder.progress.setVisibility(View.GONE);
                }

                // The icon is hidden first because holders are recycled; only the level display
                // below shows it again.
                holder.icon.setVisibility(View.INVISIBLE);

                // LOGS
                if (storage.isEnabled() && (!storage.isDebugMode()) &&
                        (screenId == 136)) {
                    // Level 0 shows v3, 1 shows v2, 2 shows v1 and any other value v0. This runs
                    // only on screen 136, when storage is enabled and not in debug mode.
                    int gravite = storage.getLevel();
                    switch (gravite) {
                        case 0:
                            holder.icon.setImageResource(R.drawable.v3);
                            break;
                        case 1:
                            holder.icon.setImageResource(R.drawable.v2);
                            break;
                        case 2:
                            holder.icon.setImageResource(R.drawable.v1);
                            break;
                        default:
                            holder.icon.setImageResource(R.drawable.v0);
                            break;
                    }
                    holder.icon.setVisibility(View.VISIBLE);
                }

                // The flash image starts invisible on every bind; the click handler set up in
                // TitleHolder raises it to 0.1 and runs the flash animation.
                holder.flash.setAlpha(0.0f);

                break;
            }

            case 1999: {

                SectionHolder holder = (SectionHolder) h;
                holder.label.setText(title);
                holder.label.setTextColor(formatter.themeColor(2));
                // A non-empty subtitle gets the medium size and theme color 2; an empty one clears
                // the text so a recycled row loses its old subtitle.
                if (!"".equals(subtitle)) {
                    holder.subLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, mediumTextSize());
                    holder.subLabel.setText(subtitle);
                    holder.subLabel.setTextColor(formatter.themeColor(2));

                } else {
                    holder.subLabel.setText("");
                }

                // All three action icons are hidden first, then the category reveals them: 1 shows
                // icon2, 2 shows icon2 and icon1, 3 shows all three. Example: category 2 with unit
                // price 412 and flag 408 shows the add icon on icon2 and the delete icon on icon1.
                holder.icon2.setVisibility(View.INVISIBLE);
                holder.icon1.setVisibility(View.INVISIBLE);
                holder.icon0.setVisibility(View.INVISIBLE);

                if ((type == 3) || (type == 2) || (type == 1)) {
                    holder.icon2.setVisibility(View.VISIBLE);
                    // icon2 carries the quantity and flag in its tag and draws the flag's icon;
                    // icon1 and icon0 pack 0 with the unit price or the quantity and draw those
                    // codes.
                    holder.icon2.setTag(formatter.packInts(quantite,flag));
                    setTagClickListener(holder.icon2, position);
                    bindIcon(holder.icon2, flag);
                }
                if ((type == 3) || (type == 2)) {
                    holder.icon1.setVisibility(View.VISIBLE);
                    holder.icon1.setTag(formatter.packInts(0,prix));
                    setTagClickListener(holder.icon1, position);
                    bindIcon(holder.icon1, prix);
                }
                if ((type == 3)) {
                    holder.icon0.setVisibility(View.VISIBLE);
                    holder.icon0.setTag(formatter.packInts(0,quantite));
                    setTagClickListener(holder.icon0, position);
                    bindIcon(holder.icon0, quantite);
                }



                break;
            }

            case 2003: {
                TvHolder holder = (TvHolder) h;
                // On screen 153 the label is 3 sp below the large size, which is 1 sp above the
                // stored display size.
                if (screenId == 153)
               {
                    holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, largeTextSize()-3);
                }
                // On screen 137, field codes 1002 and 1003 hold a date in the title; it is parsed
                // and shown again in the short date format before being set.
                if ((screenId == 137) &&
                        ((quantite == 1002) || (quantite == 1003))) {
                    Date dateNaissance = formatter.parseDate(title);
                    title = storage.formatDateShort(dateNaissance);
                }
                holder.label.setText(title);
                holder.subLabel.setText(subtitle);
                holder.label.setTextColor(formatter.themeColor(5));
                holder.subLabel.setTextColor(formatter.themeColor(6));
                // A row without a subtitle gets 8 dp top padding on its label.
                if ("".equals(subtitle)) setPaddingDp(holder.label, 8);
                holder.label.setHint(storage.getStringResource("GENE_adef"));
                // Only categories 4 and 2 use the middle icon: 4 sets the check image and 2 the
                // view image; other categories hide it.
                if ((type != 4) && (type != 2))
                    holder.icon.setVisibility(View.INVISIBLE);
                if (type == 4) {
                    holder.icon.setImageResource(R.drawable.iconoui);
                }

                if (type == 2) {
                    holder.icon.setImageResource(R.drawable.iconvue);
                }

                // Replaces the quantity with the field chosen by subMode: 1 keeps it, 2 uses the
                // unit price, 3 the flag, anything else 0. Example: subMode 3 and flag 1 make a
                // category-4 row show its check icon.
                if (subMode != 1) quantite = 0;
                if (subMode == 2) quantite = prix;
                if (subMode == 3) quantite = flag;

                if (type == 4) {
                    if (quantite == 1) {
                        holder.icon.setVisibility(View.VISIBLE);
                    } else {
                        holder.icon.setVisibility(View.INVISIBLE);
                    }
                }

                // Priority 1 makes a selectable row: count 0 shows the left select icon, any other
                // count shows a delete icon on the right. Priority 3 shows a drag handle on the
                // right and hides the middle icon. Both side icons are hidden first so a recycled
                // row loses icons from its previous item.
                int state = item.getPriority();
                int count = item.getCount();
                holder.leftIcon.setVisibility(View.INVISIBLE);
                holder.rightIcon.setVisibility(View.INVISIBLE);
                if (state > 0) {
                    if (state == 1) {
                        if (count == 0) {
                            holder.leftIcon.setVisibility(View.VISIBLE);
                            setSelectListener(holder.leftIcon, item);
                        } else {
                            holder.rightIcon.setVisibility(View.VISIBLE);
                            holder.rightIcon.setImageResource(R.drawable.icon_delete);
                            // The item's flag is sent as the entry id and its unit price as the
                            // second value.
                            setActionListener(holder.rightIcon, flag, prix);
                        }
                    }

                    if (state == 3) {
                        holder.icon.setVisibility(View.INVISIBLE);
                        holder.rightIcon.setVisibility(View.VISIBLE);
                        holder.rightIcon.setImageResource(R.drawable.icon_drag_drop);
                    }

                }

                break;
            }

            case 2024: {
                SpecialEditHolder holder = (SpecialEditHolder) h;

                holder.edit.setText(title);
                holder.subLabel.setText(subtitle);
                holder.edit.setTextColor(formatter.themeColor(5));
                holder.subLabel.setTextColor(formatter.themeColor(6));
                // The tag packs the value chosen by valueIdAt with the unit price; the focus
                // listener forwards it with the new text.
                holder.edit.setTag(formatter.packInts(valueIdAt(position), prix));
                setFocusListener(holder.edit, position);
                holder.edit.setSingleLine(true);

                int state = item.getPriority();

                boolean correc = false;
                // Priority 2 makes the field read-only through TYPE_NULL and skips the text input
                // types below.
                if ((state > 0) && (state == 2)) {
                    holder.edit.setInputType(InputType.TYPE_NULL);
                    correc = true;
                }
                if (!correc) {
                    // A spell check setting of 0 selects the no-suggestions flags. Any other value uses
                    // the plain text class, which allows suggestions.
                    if (settings.getSpellCheck() == 0) {
                        holder.edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    }
                    else
                    {
                        holder.edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
                    }
                }

                // Set only for one row kind on screen 147 below; when false the IME options are
                // left as they are.
                boolean IME = false;


                if (screenId == 147) {
                    holder.edit.setSingleLine(true);
                }

                // LE HINT

                holder.edit.setHint(storage.getStringResource("GENE_adef"));


                // Show/hide icons

                int count = item.getCount();

                holder.leftIcon.setVisibility(View.INVISIBLE);
                holder.rightIcon.setVisibility(View.INVISIBLE);


                // Priority 1 rows are selection rows, so their text cannot be typed either; this
                // call replaces the input type chosen above.
                if (state > 0) {
                    if (state == 1) {
                        holder.edit.setInputType(InputType.TYPE_NULL);
                        if (count == 0) {
                            holder.leftIcon.setVisibility(View.VISIBLE);
                            setSelectListener(holder.leftIcon, item);
                        } else {
                            holder.rightIcon.setVisibility(View.VISIBLE);
                            holder.rightIcon.setImageResource(R.drawable.icon_delete);
                            setActionListener(holder.rightIcon, flag, prix);
                        }
                    }

                    if (state == 3) {
                        holder.rightIcon.setVisibility(View.VISIBLE);
                        holder.rightIcon.setImageResource(R.drawable.icon_drag_drop);
                    }

                }

                // On screen 147, a quantity of 1 gives the keyboard a Done action.
                if (screenId == 147) {
                    if (quantite == 1) IME = true;
                }

                if (IME) holder.edit.setImeOptions(EditorInfo.IME_ACTION_DONE);


                break;
            }

            case 2000: {
                EditHolder holder = (EditHolder) h;
                // Edit rows keep the title as the field text, which the focus listener later
                // compares with the trimmed input.
                holder.edit.setText(title);

                holder.subLabel.setText(subtitle);
                holder.edit.setTextColor(formatter.themeColor(5));
                holder.subLabel.setTextColor(formatter.themeColor(6));
                holder.edit.setTag(valueIdAt(position));
                // This second setTag replaces the first, so the tag read back by the focus
                // listener and by the screens is the packed Long.
                holder.edit.setTag(formatter.packInts(valueIdAt(position), prix));


                // On screens 132 and 130 the field is a search box: the search key sends the
                // trimmed text with a 0L tag, and no focus listener is attached in this bind.
                if ((screenId == 132) || (screenId == 130)) {
                    holder.edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            boolean handled = false;
                            String text;
                            // Any other editor action returns false so the default handling runs.
                            if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                                text = v.getText().toString().trim();
                                storage.logDebug("SORTIE2", text);
                                if (screenId == 132) ((TVListeArt) context).faireLaRecherche(0L, text);
                                if (screenId == 130) ((TVListeCli) context).onSearchEntered(0L, text);

                                handled = true;
                            }

                            return handled;
                        }
                    });
                }
                else
                {

                    setFocusListener(holder.edit, position);

                }

                // The right icon is hidden first and shown only on the two search screens, tagged
                // with the quantity and flag and drawn from the flag code.
                holder.icon.setVisibility(View.INVISIBLE);
                if ((screenId==132) || (screenId==130)) {
                    holder.icon.setVisibility(View.VISIBLE);
                    holder.icon.setTag(formatter.packInts(quantite,flag));
                    setTagClickListener(holder.icon, flag);
                    bindIcon(holder.icon, flag);
                }

                int state = item.getPriority();
                boolean correc = false;
                // Priority 2 makes the field read-only; correc also keeps the numeric types for
                // screen 135 below from replacing TYPE_NULL.
                if ((state > 0) && (state == 2)) {
                    holder.edit.setInputType(InputType.TYPE_NULL);
                    correc = true;
                }
                if (!correc) {
                    if (settings.getSpellCheck() == 0) {
                        holder.edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                        storage.logDebug("SQL", "CORREC_DESACTIVEE");
                    }
                    else
                    {
                        holder.edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
                        storage.logDebug("SQL", "CORREC_ACTIVEE");
                    }
                }
                // The line mode below is chosen per screen and field code: each screen names the
                // codes that may wrap and forces the rest to one line. Screens not named keep the
                // current line mode, and on 138 only code 2001 is changed. Example: on screen 135,
                // code 2009 wraps while 2005 stays on one line.
                if ((screenId == 138) && (quantite == 2001)) {
                    holder.edit.setSingleLine(false);
                }
                if ((screenId == 137)) {
                    holder.edit.setSingleLine(true);
                }
                if ((screenId == 143)) {
                    holder.edit.setSingleLine(true);
                }
                if (screenId == 131) {
                    if ((quantite == 3006) || (quantite == 3013) ) {
                        holder.edit.setSingleLine(false);
                    }
                    else
                    {
                        holder.edit.setSingleLine(true);
                    }
                }
                if (screenId == 133) {
                    if ((quantite != 4001 ) ) {
                        holder.edit.setSingleLine(true);
                    }
                    else
                    {
                        holder.edit.setSingleLine(false);
                    }
                }

                if ((screenId == 132) || (screenId == 130)) {
                    holder.edit.setSingleLine(true);
                }

                if (screenId == 134) {
                    if ((quantite != 1003) ) {
                        holder.edit.setSingleLine(true);
                    }
                    else
                    {
                        holder.edit.setSingleLine(false);
                    }
                }
                if (screenId == 135) {
                    if ((quantite != 2006) &&  (quantite != 2009)  &&
                            (quantite != 2011) &&  (quantite != 2012) ) {
                        holder.edit.setSingleLine(true);
                    }
                    else
                    {
                        holder.edit.setSingleLine(false);
                    }
                }

                if (screenId == 145) {
                    if ((quantite != 6012) ) {
                        holder.edit.setSingleLine(true);
                    }
                    else
                    {
                        holder.edit.setSingleLine(false);
                    }
                }


                // IDONE marks the field whose keyboard gets the Done action, per screen and field
                // code.
                boolean IDONE = false;
                if ((screenId == 133) && (quantite == 4004)) IDONE = true;
                if ((screenId == 143) && (quantite == 2105)) IDONE = true;
                if ((screenId == 137) && (quantite == 1004)) IDONE = true;
                if ((screenId == 134) &&  ((quantite == 1012) || (quantite == 2025)) ) IDONE = true;
                if ((screenId == 131) && (quantite == 3019)) IDONE = true;
                if ((screenId == 145) && (quantite == 6014)) IDONE = true;

                // INFO ARTICLES TITLE CASE
                if (screenId == 138) {
                    // On screen 138, discount modes 22 and 23 move the Done action from field 2003 to
                    // field 2004.
                    int discountMode = settings.getDiscountMode();
                    if ((discountMode == 22) || (discountMode == 23)){
                        if (quantite == 2004 ) IDONE = true;
                    }
                    else {
                        if (quantite == 2003 ) IDONE = true;
                    }
                }

                // Only sets the option when IDONE is true; the search screens then replace it
                // below.
                if (IDONE) holder.edit.setImeOptions(EditorInfo.IME_ACTION_DONE);

                // Set after the Done choice, so search rows end with the search action that the
                // editor listener above waits for.
                if ((screenId == 132) || (screenId == 130)) {
                    holder.edit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                }

                // LE HINT
                holder.edit.setHint(storage.getStringResource("GENE_adef"));


                // LES TYPES DE CLAVIER
                if (screenId == 138) {
                    // These numeric types come after the text types above and replace them: on
                    // screen 138, code 2002 takes signed decimals and 2003 and 2004 unsigned
                    // decimals; on 133, code 4002 takes decimals.
                    if (quantite == 2002)
                        holder.edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    if ((quantite == 2003) || (quantite == 2004))
                        holder.edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                }

                if ((screenId == 133) && (quantite == 4002)) {
                    holder.edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                }
                // Screen 135's numeric fields change type only when the row is not read-only, so
                // the TYPE_NULL set for priority 2 stays.
                if (!correc) {
                    if ((screenId == 135) && ((quantite == 2005) || (quantite == 2008))) {
                        holder.edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    }
                }


                break;
            }

            case 2014: {
                NoRecordHolder holder = (NoRecordHolder) h;
                holder.label.setText(title);
                holder.label.setTextColor(formatter.themeColor(5));
                // A quantity of 1 centers the text and removes the icon; the two gravity flags
                // share no bits, so adding them equals combining them with OR.
                if (quantite == 1) {
                    holder.label.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
                    holder.icon.setVisibility(View.GONE);
                }
                break;
            }

            case 2010: {
                ImageHolder ih = (ImageHolder) h;
                // The title is a file path to decode; an empty title shows the placeholder image
                // instead.
                if (!"".equals(title)) {
                    try {
                        // decodeFile returns null for a file it cannot read, which leaves the view
                        // without an image; exceptions are caught so binding continues.
                        final Bitmap bitmap = BitmapFactory.decodeFile(title);
                        ih.image.setImageBitmap(bitmap);
                    } catch (Exception E) {

                    }
                } else {
                    ih.image.setImageResource(R.drawable.im_vide);
                }
                break;
            }

            case 2017: {
                TV3Holder holder = (TV3Holder) h;
                holder.label.setText(title);
                holder.subLabel.setText(subtitle);
                holder.label3.setText(description);
                holder.label.setTextColor(formatter.themeColor(5));
                holder.subLabel.setTextColor(formatter.themeColor(5));
                holder.label3.setTextColor(formatter.themeColor(6));
                holder.clotIcon.setVisibility(View.INVISIBLE);
                holder.refuseIcon.setVisibility(View.INVISIBLE);

                // Both lower labels go back to normal style first, since a recycled row may carry
                // italics from its previous item.
                holder.subLabel.setTypeface(null, Typeface.NORMAL);
                holder.label3.setTypeface(null, Typeface.NORMAL);
                // A unit price of 1 or 2 with flag 3 shows the clot icon; a price of 2 also
                // italicizes both lower labels; price 3 with flag 4 shows the refuse icon.
                // Example: price 2 with flag 3 gives the icon and italics together.
                if (((prix == 1) || (prix == 2)) && (flag == 3)) {
                    holder.clotIcon.setVisibility(View.VISIBLE);
                }
                if ((prix == 2)) {
                    holder.subLabel.setTypeface(null, Typeface.ITALIC);
                    holder.label3.setTypeface(null, Typeface.ITALIC);
                }
                if ((prix == 3)  && (flag == 4)) {
                    holder.refuseIcon.setVisibility(View.VISIBLE);
                }
                break;
            }

            case 2023: {
                EffectHolder holder = (EffectHolder) h;

                holder.label.setText(title);
                holder.label.setTextColor(formatter.themeColor(5));
                holder.colorLabel.setVisibility(View.INVISIBLE);
                // The action label shows only when quantity, unit price and flag are all positive;
                // otherwise it stays hidden.
                if ((quantite > 0) && (prix > 0) && (flag > 0) ) {
                    holder.colorLabel.setText(storage.getStringResource("SUPPDA_action"));
                    holder.colorLabel.setVisibility(View.VISIBLE);
                }
                setPaddingDp(holder.label, 8);
                break;
            }

            case 2022: {
                ColorHolder holder = (ColorHolder) h;

                holder.label.setText(title);
                holder.subLabel.setText(subtitle);
                holder.label.setTextColor(formatter.themeColor(5));
                holder.subLabel.setTextColor(formatter.themeColor(6));
                // The flag holds an RGB color: masking keeps its low 24 bits and the OR forces
                // full alpha. Example: a flag of 0x00FF8800 gives 0xFFFF8800, an opaque orange.
                holder.colorView.setBackgroundColor((int) (flag & 0xffffff | 0xff000000));
                storage.logDebug("SQL",String.format("couleur %d",flag));
                setPaddingDp(holder.label, 8);
                setPaddingDp(holder.colorView, 8);
                break;
            }

            case 2020: {
                Segment2Holder holder = (Segment2Holder) h;
                if (screenId == 145) {
                    // Screen 145 clears the background of two-segment rows to color 0, which is
                    // fully transparent.
                    holder.itemView.setBackgroundColor(0);
                }
                // The title holds the button labels joined by "@#@". The tag is nulled while
                // buttons are labeled and checked, so the listener ignores those checks, and then
                // set to the quantity and unit price for later user choices.
                String[] array = title.split("@#@");
                holder.group.setTag(null);
                bindSegment(array, 0, holder.group, flag);
                bindSegment(array, 1, holder.group, flag);
                holder.group.setTag(formatter.packInts(quantite, prix));
                holder.subLabel.setText(subtitle);
                break;
            }

            case 2021: {
                Segment3Holder holder = (Segment3Holder) h;
                String[] array = title.split("@#@");
                holder.group.setTag(null);
                bindSegment(array, 0, holder.group, flag);
                bindSegment(array, 1, holder.group, flag);
                bindSegment(array, 2, holder.group, flag);
                holder.group.setTag(formatter.packInts(quantite, prix));
                holder.subLabel.setText(subtitle);
                holder.subLabel.setTextColor(formatter.themeColor(6));
                break;
            }

            case 2025: {
                Segment4Holder holder = (Segment4Holder) h;
                String[] array = title.split("@#@");
                holder.group.setTag(null);
                bindSegment(array, 0, holder.group, flag);
                bindSegment(array, 1, holder.group, flag);
                bindSegment(array, 2, holder.group, flag);
                bindSegment(array, 3, holder.group, flag);
                holder.group.setTag(formatter.packInts(quantite, prix));
                holder.subLabel.setText(subtitle);
                holder.subLabel.setTextColor(formatter.themeColor(6));
                break;
            }

            case 2016: {
                TextHolder holder = (TextHolder) h;
                holder.label.setText(title);
                holder.label.setTextColor(formatter.themeColor(5));
                break;
            }

            case 2018: {
                MenuOneHolder holder = (MenuOneHolder) h;
                holder.label.setText(title);
                holder.label.setTag(formatter.packInts(0,quantite));
                // The background is a light grey at alpha 114 out of 255, and the text color comes
                // from the formatter's random color on each bind.
                holder.label.setBackgroundColor(Color.argb(114, 235,235,235));
                holder.label.setTextColor(formatter.randomColor());
                // Codes above 0 show the icon from iconIdForHelp, tinted with another random
                // color; 0 or less hides it.
                if (quantite > 0) {
                    holder.icon.setVisibility(View.VISIBLE);
                    holder.icon.setImageResource(iconIdForHelp(quantite));
                    holder.icon.setColorFilter(formatter.randomColor());
                }
                else
                {
                    holder.icon.setVisibility(View.INVISIBLE);
                }
                break;
            }

            case 2019: {
                MenuTwoHolder holder = (MenuTwoHolder) h;
                holder.leftLabel.setText(title);
                // Each half carries its own code in its tag: the left uses the quantity and the
                // right the unit price, both packed with 0 and read by the click handlers in
                // MenuTwoHolder.
                holder.leftLabel.setTag(formatter.packInts(0,quantite));
                holder.leftLabel.setBackgroundColor(Color.argb(114, 235,235,235));
                holder.leftLabel.setTextColor(formatter.randomColor());
                if (quantite > 0) {
                    holder.leftIcon.setVisibility(View.VISIBLE);
                    holder.leftIcon.setImageResource(iconIdForHelp(quantite));
                    holder.leftIcon.setColorFilter(formatter.randomColor());
                }
                else
                {
                    holder.leftIcon.setVisibility(View.INVISIBLE);
                }
                holder.rightLabel.setText(subtitle);
                holder.rightLabel.setTag(formatter.packInts(0,prix));
                holder.rightLabel.setBackgroundColor(Color.argb(114, 235,235,235));
                holder.rightLabel.setTextColor(formatter.randomColor());
                if (prix > 0) {
                    holder.rightIcon.setVisibility(View.VISIBLE);
                    holder.rightIcon.setImageResource(iconIdForHelp(prix));
                    holder.rightIcon.setColorFilter(formatter.randomColor());
                }
                else
                {
                    holder.rightIcon.setVisibility(View.INVISIBLE);
                }
                break;
            }

            case 2015: {
                RightHolder holder = (RightHolder) h;
                holder.label.setText(title);
                holder.subLabel.setText(subtitle);
                holder.label.setTextColor(formatter.themeColor(5));
                holder.subLabel.setTextColor(formatter.themeColor(6));
                // Category 2 shows the view icon; any other category hides it.
                if (type == 2) {
                    holder.icon.setVisibility(View.VISIBLE);
                    holder.icon.setImageResource(R.drawable.iconvue);
                } else {
                    holder.icon.setVisibility(View.INVISIBLE);
                }
                break;
            }

        }

    }

    // stores all The textviews in the layout (one record)
    public class TvHolder extends RecyclerView.ViewHolder {
        TextView label;
        TextView subLabel;
        ImageView icon;
        ImageView leftIcon;
        ImageView rightIcon;


        /**
         * Text sizes are set once here from the stored display size, so a change to that size
         * reaches only holders created afterwards.
         */
        TvHolder(View itemView) {
            super(itemView);

            // init the widgets for the single cell
            this.label = (TextView) itemView.findViewById(R.id.id_lib);
            this.subLabel = (TextView) itemView.findViewById(R.id.id_libsup);
            this.subLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallTextSize());
            this.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, largeTextSize());
            this.icon = (ImageView) itemView.findViewById(R.id.id_icon);
            this.leftIcon = (ImageView) itemView.findViewById(R.id.id_imgauche);
            this.rightIcon = (ImageView) itemView.findViewById(R.id.id_imgdroite);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition gives the row's current position at tap time rather than
                    // the one it had when bound.
                    int pos = getAdapterPosition();
                    dispatchClick(view, pos);
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    int pos = getAdapterPosition();
                    dispatchLongClick(view,pos);
                    // Returning true consumes the long press, so no tap follows it on any screen.
                    return true;
                }
            });
        }
    }

    // stores all The textviews in the layout (one record)
    public class TextHolder extends RecyclerView.ViewHolder {
        TextView label;


        TextHolder(View itemView) {
            super(itemView);

            // init the widgets for the single cell
            this.label = (TextView) itemView.findViewById(R.id.id_lib);
            this.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, mediumTextSize());


            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = getAdapterPosition();
                    dispatchClick(view, pos);

                }
            });
        }
    }

    // stores all The textviews in the layout (one record)
    public class RightHolder extends RecyclerView.ViewHolder {
        TextView label;
        TextView subLabel;
        ImageView icon;


        RightHolder(View itemView) {
            super(itemView);

            // init the widgets for the single cell
            this.label = (TextView) itemView.findViewById(R.id.id_lib);
            this.subLabel = (TextView) itemView.findViewById(R.id.id_libsup);
            this.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, largeTextSize());
            this.subLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallTextSize());
            this.icon = (ImageView) itemView.findViewById(R.id.id_icon);


            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = getAdapterPosition();
                    dispatchClick(view, pos);

                }
            });
        }
    }

    // stores all The textviews in the layout (one record)
    public class TitleHolder extends RecyclerView.ViewHolder {
        TextView label;
        ProgressBar progress;
        ImageView icon;
        ImageView flash;

        TitleHolder(View itemView) {
            super(itemView);

            // init the widgets for the single cell
            this.label = (TextView) itemView.findViewById(R.id.id_lib);
            // Fixed at 38 sp here; binding shrinks the size for long titles.
            this.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 38);
            this.label.setTypeface(typeface);
            this.label.setSingleLine(true);
            this.progress = (ProgressBar) itemView.findViewById(R.id.progressBar);
            this.icon = (ImageView) itemView.findViewById(R.id.id_icon);
            this.flash = (ImageView) itemView.findViewById(R.id.id_flash);

            // screenId is read when the holder is created, so setScreen(136, ...) must run before
            // the first title row is created for these flash handlers to exist.
            if (screenId == 136)
            {
                this.flash.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Raising the alpha from the 0 set during binding makes the image visible
                        // for the flash animation.
                        view.setAlpha(0.1f);
                        view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.flashy));

                    }
                });

                this.flash.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // The long press sends toolbar code 428 packed with 0, the same tag shape
                        // the icon buttons carry.
                        long tag = formatter.packInts(0, 428);
                        ((TVListeFac) context).onToolbarAction(tag);
                        storage.logDebug("SQL","YES MAN FINFINFINFIN LONG CLICK");
                        return true;
                    }
                });
            }

        }
    }


    public class NoRecordHolder extends RecyclerView.ViewHolder {
        TextView label;
        ImageView icon;

        NoRecordHolder(View itemView) {
            super(itemView);

            // init the widgets for the single cell
            this.label = (TextView) itemView.findViewById(R.id.id_lib);
            this.icon = (ImageView) itemView.findViewById(R.id.id_imgauche);


            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = getAdapterPosition();
                    dispatchClick(view, pos);

                }
            });
        }
    }

    // stores all The textviews in the layout (one record)
    public class MenuTwoHolder extends RecyclerView.ViewHolder {
        TextView leftLabel;
        TextView rightLabel;
        ImageView leftIcon;
        ImageView rightIcon;


        // stores and recycles views as they are scrolled off screen
        MenuTwoHolder(View itemView) {
            super(itemView);
            // init the widgets for the single cell
            this.leftLabel = (TextView) itemView.findViewById(R.id.id_libgau);
            this.leftLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, largeTextSize());
            this.leftIcon = (ImageView) itemView.findViewById(R.id.icon_gau);
            // Each label reads its own packed tag at click time and passes it to the menu screen;
            // the context must be that screen class.
            this.leftLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Long tag = (Long) view.getTag();
                    ((TVnewMenu) context).openMenuItem(tag);
                }
            });
            this.rightLabel = (TextView) itemView.findViewById(R.id.id_libdr);
            this.rightLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, largeTextSize());
            this.rightIcon = (ImageView) itemView.findViewById(R.id.icon_droi);
            this.rightLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Long tag = (Long) view.getTag();
                    ((TVnewMenu) context).openMenuItem(tag);
                }
            });


        }
    }

    // stores all The textviews in the layout (one record)
    public class MenuOneHolder extends RecyclerView.ViewHolder {
        TextView label;
        ImageView icon;


        // stores and recycles views as they are scrolled off screen
        MenuOneHolder(View itemView) {
            super(itemView);
            // init the widgets for the single cell
            this.label = (TextView) itemView.findViewById(R.id.id_libmil);
            this.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, largeTextSize());
            this.icon = (ImageView) itemView.findViewById(R.id.id_img);
            this.label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Long tag = (Long) view.getTag();
                    ((TVnewMenu) context).openMenuItem(tag);
                }
            });

        }
    }

    // stores all The textviews in the layout (one record)
    public class EffectHolder extends RecyclerView.ViewHolder {

        TextView label;
        TextView subLabel;
        TextView colorLabel;


        // stores and recycles views as they are scrolled off screen
        EffectHolder(View itemView) {
            super(itemView);
            // init the widgets for the single cell
            this.label = (TextView) itemView.findViewById(R.id.id_lib);
            this.subLabel = (TextView) itemView.findViewById(R.id.id_libsup);
            this.colorLabel = (TextView) itemView.findViewById(R.id.id_showcoul);
            // The action label is centered in both directions once, at creation.
            this.colorLabel.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
            this.subLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallTextSize());
            this.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, largeTextSize());

            ImageView icon = (ImageView) itemView.findViewById(R.id.id_icon);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    int pos = getAdapterPosition();
                    dispatchClick(view, pos);
                }
            });
        }
    }

    // stores all The textviews in the layout (one record)
    public class ColorHolder extends RecyclerView.ViewHolder {

        TextView label;
        TextView subLabel;
        TextView colorView;


        // stores and recycles views as they are scrolled off screen
        ColorHolder(View itemView) {
            super(itemView);
            // init the widgets for the single cell
            this.label = (TextView) itemView.findViewById(R.id.id_lib);
            this.subLabel = (TextView) itemView.findViewById(R.id.id_libsup);
            // The color sample is a TextView whose background binding paints with the row's color.
            this.colorView = (TextView) itemView.findViewById(R.id.id_showcoul);
            this.subLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallTextSize());
            this.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, largeTextSize());
            ImageView icon = (ImageView) itemView.findViewById(R.id.id_icon);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = getAdapterPosition();
                    dispatchClick(view, pos);
                }
            });

        }
    }


    // stores all The textviews in the layout (one record)
    public class SectionHolder extends RecyclerView.ViewHolder {

        TextView label;
        TextView subLabel;
        ImageView icon2;
        ImageView icon1;
        ImageView icon0;


        // stores and recycles views as they are scrolled off screen
        SectionHolder(View itemView) {
            super(itemView);
            // init the widgets for the single cell
            this.label = (TextView) itemView.findViewById(R.id.id_lib);
            this.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, mediumTextSize());
            this.subLabel = (TextView) itemView.findViewById(R.id.id_libsup);
            this.subLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, mediumTextSize());
            this.icon2 = (ImageView) itemView.findViewById(R.id.id_actb2);
            this.icon1 = (ImageView) itemView.findViewById(R.id.id_actb1);
            this.icon0 = (ImageView) itemView.findViewById(R.id.id_actb0);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = getAdapterPosition();
                    dispatchClick(view, pos);

                }
            });

        }
    }

    // stores all The textviews in the layout (one record)
    public class Segment3Holder extends RecyclerView.ViewHolder {

        SegmentedRadioGroup group;

        TextView subLabel;


        // stores and recycles views as they are scrolled off screen
        Segment3Holder(View itemView) {
            super(itemView);
            // init the widgets for the single cell
            this.group = (SegmentedRadioGroup) itemView.findViewById(R.id.segment_text);
            this.subLabel = (TextView) itemView.findViewById(R.id.id_libsup);
            this.subLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallTextSize());
            // Three buttons are searched when mapping a checked id to its index.
            setSegmentListener(group, 3);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = getAdapterPosition();
                    dispatchClick(view, pos);
                }
            });

        }
    }

    // stores all The textviews in the layout (one record)
    public class Segment4Holder extends RecyclerView.ViewHolder {

        SegmentedRadioGroup group;

        TextView subLabel;


        // stores and recycles views as they are scrolled off screen
        Segment4Holder(View itemView) {
            super(itemView);
            // init the widgets for the single cell
            this.group = (SegmentedRadioGroup) itemView.findViewById(R.id.segment_text);
            this.subLabel = (TextView) itemView.findViewById(R.id.id_libsup);
            this.subLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallTextSize());
            // Four buttons are searched when mapping a checked id to its index.
            setSegmentListener(group, 4);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = getAdapterPosition();
                    dispatchClick(view, pos);

                }
            });

        }
    }


    // placeholder row used for unknown view types
    public class EmptyHolder extends RecyclerView.ViewHolder {

        /**
         * Holds the blank layout used for unknown view types; it has no widgets to bind.
         */
        EmptyHolder(View itemView) {
            super(itemView);
        }
    }

    // stores all The textviews in the layout (one record)
    public class TV3Holder extends RecyclerView.ViewHolder {

        TextView label;
        TextView subLabel;
        TextView label3;
        ImageView refuseIcon;
        ImageView clotIcon;


        // stores and recycles views as they are scrolled off screen
        TV3Holder(View itemView) {
            super(itemView);
            // init the widgets for the single cell
            this.label = (TextView) itemView.findViewById(R.id.id_lib);

            this.subLabel = (TextView) itemView.findViewById(R.id.id_libsup);
            this.label3 = (TextView) itemView.findViewById(R.id.id_lib3);

            this.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, largeTextSize());
            this.subLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallTextSize());
            this.label3.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallTextSize());

            this.refuseIcon = (ImageView) itemView.findViewById(R.id.id_imrefus);
            this.clotIcon = (ImageView) itemView.findViewById(R.id.id_imclot);


            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = getAdapterPosition();
                    dispatchClick(view, pos);

                }
            });

        }
    }

    // stores all The textviews in the layout (one record)
    public class Segment2Holder extends RecyclerView.ViewHolder {

        SegmentedRadioGroup group;

        TextView subLabel;


        // stores and recycles views as they are scrolled off screen
        Segment2Holder(View itemView) {
            super(itemView);
            // init the widgets for the single cell
            this.group = (SegmentedRadioGroup) itemView.findViewById(R.id.segment_text);
            this.subLabel = (TextView) itemView.findViewById(R.id.id_libsup);
            this.subLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallTextSize());
            // Two buttons are searched when mapping a checked id to its index.
            setSegmentListener(group, 2);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = getAdapterPosition();
                    dispatchClick(view, pos);

                }
            });

        }
    }


    // stores all The textviews in the layout (one record)
    public class SpecialEditHolder extends RecyclerView.ViewHolder {
        EditText edit;

        TextView subLabel;
        ImageView leftIcon;
        ImageView rightIcon;


        // stores and recycles views as they are scrolled off screen
        SpecialEditHolder(View itemView) {
            // No row click listener is set; binding attaches the focus listener and the side icon
            // listeners instead.
            super(itemView);
            // init the widgets for the single cell
            this.edit = (EditText) itemView.findViewById(R.id.id_lib);

            this.subLabel = (TextView) itemView.findViewById(R.id.id_libsup);



            this.edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, largeTextSize());

            this.subLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallTextSize());

            this.leftIcon = (ImageView) itemView.findViewById(R.id.id_imgauche);
            this.rightIcon = (ImageView) itemView.findViewById(R.id.id_imgdroite);



        }
    }

    // stores all The textviews in the layout (one record)
    public class EditHolder extends RecyclerView.ViewHolder {
        EditText edit;

        TextView subLabel;
        ImageView icon;


        // stores and recycles views as they are scrolled off screen
        EditHolder(View itemView) {
            // No row click listener is set; binding attaches either the search action listener or
            // the focus listener, depending on the screen.
            super(itemView);
            // init the widgets for the single cell
            this.edit = (EditText) itemView.findViewById(R.id.id_lib);

            this.subLabel = (TextView) itemView.findViewById(R.id.id_libsup);


            this.edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, largeTextSize());

            this.subLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallTextSize());

            this.icon = (ImageView) itemView.findViewById(R.id.id_iconright);



        }
    }

    // holds the image view of an image row
    public class ImageHolder extends RecyclerView.ViewHolder {

        ImageView image;


        // stores and recycles views as they are scrolled off screen
        ImageHolder(View itemView) {
            super(itemView);
            // init the widgets for the single cell
            image = (ImageView) itemView.findViewById(R.id.id_ivoir);


        }
    }





    public int dpToPx(int dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel. Example: 8 dp at density 1.5
        // gives 12.5, cast to 12; at density 2.0 it gives 16.5, cast to 16.
        int px = (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
        return px;
    }

    public ReportItem getItem(int id)
    {
        // Index-based: id is a position in the list, so an index out of range throws
        // IndexOutOfBoundsException.
        return items.get(id);
    }

    public int getValueById(int id)
    {
        // Returns the flag of the first item whose quantity equals id, or 0 when none matches,
        // which looks the same as a matching item with flag 0.
        int value = 0;
        for (int n = 0; n < items.size(); n++) {
            ReportItem item = items.get(n);
            int qte = item.getQuantity();
            if (qte == id)
            {
                value = item.getFlag();
                break;
            }

        }
        return value;
    }

    public void setValueById(int id, int value)
    {

        // Only the first item with a matching quantity is changed; later duplicates keep their
        // flag. No refresh is requested, so the caller must notify the adapter for the change to
        // show.
        for (int n = 0; n < items.size(); n++) {
            ReportItem item = items.get(n);
            int qte = item.getQuantity();
            if (qte == id)
            {
                item.setFlag(value);
                break;
            }

        }

    }

    public void setValueByIdPair(int id1, int id2, int value)
    {

        // Matches on quantity and unit price together and changes only the first such item.
        // Example: items (5, 1) and (5, 2) with id1 = 5 and id2 = 2 change the second only.
        for (int n = 0; n < items.size(); n++) {
            ReportItem item = items.get(n);
            int qte = item.getQuantity();
            int prix = item.getUnitPrice();
            if ( (qte == id1)  && (prix ==id2) )
            {
                item.setFlag(value);
                break;
            }

        }

    }

    public void selectRadioItem(int propId, int groupeId)
    {
        // Every category-4 item has its flag reset to 0, then the one whose quantity equals
        // groupeId gets propId. Example: radio items with quantities 10 and 20 and a call with (3,
        // 20) leave 10 at 0 and set 20 to 3. No refresh is requested.
        for (int n = 0; n < items.size(); n++) {
            ReportItem item = items.get(n);
            int type = item.getCategory();
            int qte = item.getQuantity();
            if ( type == 4 ) {
                item.setFlag(0);
                if (qte == groupeId) {
                    item.setFlag(propId);
                }
            }
        }
    }

    public void setTextById(int id, String text)
    {

        // Changes the title of the first item with a matching quantity; since the focus listener
        // compares against this title, the new text becomes the reference for the next change
        // check.
        for (int n = 0; n < items.size(); n++) {
            ReportItem item = items.get(n);
            int qte = item.getQuantity();
            if (qte == id)
            {
                item.setTitle(text);
                break;
            }

        }

    }

    public String getLabelById(int id)
    {
        // Returns the title of the first item with a matching quantity, or an empty string when
        // none matches.
        String label = "";
        for (int n = 0; n < items.size(); n++) {
            ReportItem item = items.get(n);
            int qte = item.getQuantity();
            if (qte == id)
            {
                label = item.getTitle();
                break;
            }

        }
        return label;
    }

    public void setScreen(int s, int f)
    {
        // Only the first argument is stored. It should be set before rows are created, since
        // TitleHolder reads it in its constructor and binding reads it throughout.
        screenId = s;

    }


    /**
     * Takes effect at the next bind; nothing is refreshed here.
     */
    public void setValueMode(int m) {
        valueMode = m;
    }

    /**
     * Takes effect at the next bind of plain text rows; nothing is refreshed here.
     */
    public void setSubMode(int m) {
        subMode = m;
    }

    public void setTitleValue(int i) {
        // Sets the flag of the first title row (id 1998) only, which decides whether its spinner
        // shows; the caller must refresh for the change to appear.
        for (int n = 0; n < items.size(); n++) {
            ReportItem item = items.get(n);
            if (item.getId() == 1998) {
                item.setFlag(i);
                break;
            }

        }
    }

    public void clearEditFocus() {
        // clearFocus makes the field lose focus, which runs the listener's loss branch and
        // forwards any changed text before focusedEdit is cleared here. Calling this before
        // reading edited values makes sure a pending edit is sent.
        if (focusedEdit != null)
        {
            storage.logDebug("2015",String.format("trouvé , clearfocus"));
            focusedEdit.clearFocus();
            focusedEdit = null;
        }
        else
        {
            storage.logDebug("2015",String.format("non trouvé, rien à faire"));
        }

    }


}
