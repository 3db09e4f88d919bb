/*
 * Holds one memo record as a list row for FastAdapter and shows it in the list_item_memo layout.
 * The adapter asks the item for its layout and type and builds a ViewHolder from the inflated
 * view. It then calls bindView to copy the item's fields into four TextViews, and unbindView to
 * blank them when the row is recycled. The two date strings stay as raw text on the item and
 * become readable text only at bind time, through TanggalActivity helpers.
 */
package melbelia.absensibpssumut.adapter;

import android.view.View;
import android.widget.TextView;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.items.AbstractItem;

import melbelia.absensibpssumut.R;
import melbelia.absensibpssumut.TanggalActivity;

import java.util.List;

public class Memo extends AbstractItem<Memo, Memo.ViewHolder> {
    private String idmemo;
    private String namauser;
    private String niplamauser;
    private String ketmemo;
    private String sdate;
    private String edate;

    public Memo(){

    }

    /**
     * Fills every field at once; the empty constructor leaves all of them null, so the setters
     * must fill them before the item is bound.
     */
    public Memo(String idmemo, String namauser, String niplamauser, String ketmemo, String sdate, String edate){
        this.idmemo = idmemo;
        this.namauser = namauser;
        this.niplamauser = niplamauser;
        this.ketmemo = ketmemo;
        this.sdate = sdate;
        this.edate = edate;
    }

    public void setIdmemo(String idmemo) {
        this.idmemo = idmemo;
    }

    public String getIdmemo(){
        return this.idmemo;
    }

    public void setNamauser(String namauser) {
        this.namauser = namauser;
    }

    public String getNamauser(){
        return this.namauser;
    }

    public void setKetmemo(String ketmemo) {
        this.ketmemo = ketmemo;
    }

    public String getKetmemo(){
        return this.ketmemo;
    }

    public void setSdate(String sdate) {
        this.sdate = sdate;
    }

    public String getSdate(){
        return this.sdate;
    }

    public void setEdate(String edate) {
        this.edate = edate;
    }

    public String getEdate(){
        return this.edate;
    }

    public void setNiplamauser(String niplamauser){
        this.niplamauser = niplamauser;
    }

    public String getNiplamauser(){
        return this.niplamauser;
    }

    @Override
    public Memo.ViewHolder getViewHolder(View v) {
        return new Memo.ViewHolder(v);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.list_item_memo;
    }

    /**
     * FastAdapter separates view types by this id, so another item that returns the same id shares
     * this row's view recycling.
     */
    @Override
    public int getType() {
        return R.id.fastadapter_sampleitem_id;
    }

    protected static class ViewHolder extends FastAdapter.ViewHolder<Memo> {
        private TextView idmemo;
        private TextView namauser, ketmemo, tglmemo;

        public ViewHolder(View view) {
            super(view);
            this.idmemo = view.findViewById(R.id.idmemo);
            this.namauser = view.findViewById(R.id.namauser);
            this.ketmemo =view.findViewById(R.id.ketmemo);
            this.tglmemo =view.findViewById(R.id.tglmemo);
        }

        @Override
        public void bindView(Memo item, List<Object> payloads) {
            idmemo.setText(item.idmemo);
            namauser.setText(item.namauser);
            ketmemo.setText(item.ketmemo);
            // Each date string is parsed with TanggalActivity.stringToDate and turned into a name
            // by getNamaHari, and the two results are joined with " sd. " to give one range text
            // from sdate to edate.
            tglmemo.setText(TanggalActivity.getNamaHari(TanggalActivity.stringToDate(item.sdate))+" sd. "+TanggalActivity.getNamaHari(TanggalActivity.stringToDate(item.edate)));
        }

        @Override
        public void unbindView(Memo item) {
            // Clearing the texts keeps a recycled row from showing the previous memo until it is
            // bound again.
            idmemo.setText(null);
            namauser.setText(null);
            ketmemo.setText(null);
            tglmemo.setText(null);
        }
    }
}
