/*
 * Opens the local SQLite file absensi5.db at version 1 and offers raw query and write helpers over
 * it. The schema is not built in onCreate; instead the constructor runs buatTabel, which issues
 * one CREATE TABLE per table. Each write method runs one parameterized statement and turns any
 * exception into false. Callers therefore learn only success or failure, for example that an
 * insert hit a unique key and an update is needed instead.
 */
package melbelia.absensibpssumut.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class database extends SQLiteOpenHelper {
    //TABEL HANDKEY
    String handkey = "create table handkey(nip_lama varchar(15), waktu datetime, keterangan varchar(15), unique(nip_lama, waktu) )";

    //TABEL LIBURNAS
    String liburnas = "create table liburnas(keterangan text, tgl_libur date primary key )";

    //TABEL TIPE KETIDAKHADIRAN
    String tipe_ketidakhadiran = "create table tipe_ketidakhadiran(ketidakhadiran varchar(10), nama varchar(250), keterangan text, tipe_ketidakhadiran integer primary key )";

    //TABEL MEMO
    String memo = "create table memo(id_memo integer, tipe_ketidakhadiran integer, keterangan text, disetujui integer, tgldisetujui date, nip_lama varchar(10), tanggal date, unique(nip_lama, tanggal) )";

    //TABEL LEMBUR
    String lembur = "create table lembur(jammulai time, jamselesai time, output text, tanggal date, nip_lama varchar(10), unique(tanggal, nip_lama) )";

    //TABEL SIAPATERLAT
    String siapaterlat = "create table siapaterlat(nama text, foto text, stringkjk text, detikkjk integer, jmlhariterlat integer, nip_lama varchar(15), bulan integer, tahun integer, unique(nip_lama, bulan, tahun) )";

    /**
     * Creating an instance opens a writable connection at once, because buatTabel calls
     * getWritableDatabase for each table.
     */
    public database(Context context) {
        super(context, "absensi5.db", null, 1);
        buatTabel();
    }

    /**
     * Left empty because table creation happens in buatTabel on every construction.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    // Tables are created here on every open; existing tables make execSQL fail and are skipped
    private void buatTabel(){
        // Each statement has its own try, so one failing table does not stop the tables after it.
        try{
            getWritableDatabase().execSQL(handkey);
        }catch (Exception e){

        }
        try{
            getWritableDatabase().execSQL(liburnas);
        }catch (Exception e){

        }
        try{
            getWritableDatabase().execSQL(tipe_ketidakhadiran);
        }catch (Exception e){

        }
        try{
            getWritableDatabase().execSQL(memo);
        }catch (Exception e){

        }
        try{
            getWritableDatabase().execSQL(lembur);
        }catch (Exception e){

        }
        try{
            getWritableDatabase().execSQL(siapaterlat);
        }catch (Exception e){

        }
    }

    /**
     * Runs any SELECT text as given, with no bound arguments. The returned Cursor stays open, and
     * closing it is the caller's job.
     */
    public Cursor Selek(String sqlquery) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(sqlquery, null);
        return cursor;
    }

    /**
     * Executes any single non-query statement. A true result means only that execSQL threw
     * nothing, not that a row changed.
     */
    public boolean Kueri(String sqlquery){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL(sqlquery);
        }catch (Exception e){
            return false;
        }
        return true;
    }

    public boolean insertHandkey(String[] params){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // params must hold nip_lama, waktu and keterangan in that order. A second row with the
            // same nip_lama and waktu breaks the unique key and returns false.
            db.execSQL("insert into handkey values(?, ?, ?)", params);
        }catch (Exception e){
            return false;
        }
        return true;
    }

    public boolean insertUser(String[] params){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("insert into user values(?, ?, ?, ?, ?, ?)", params);
        }catch (Exception e){
            return false;
        }
        return true;
    }

    public boolean updateUser(String[] params){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // params order is nama, id_status_user, status_user, id_bid_bag, bid_bag, then
            // nip_lama for the WHERE clause.
            db.execSQL("update user set nama=?, id_status_user=?, status_user=?, id_bid_bag=?, bid_bag=?  where nip_lama=? ", params);
        }catch (Exception e){
            return false;
        }
        return true;
    }

    public boolean insertSiapaTerlat(String[] params){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // Values go in table column order, nama through tahun. The unique key on nip_lama,
            // bulan and tahun allows only one row per person per month.
            db.execSQL("insert into siapaterlat values(?, ?, ?, ?, ?, ?, ?, ?)", params);
        }catch (Exception e){
            return false;
        }
        return true;
    }

    public boolean updateSiapaTerlat(String[] params){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // The SET columns come first and nip_lama, bulan and tahun close the WHERE clause.
            // This matches the insert order, so the array from a failed insertSiapaTerlat fits
            // here unchanged.
            db.execSQL("update siapaterlat set nama=?, foto=?, stringkjk=?, detikkjk=?, jmlhariterlat=?  where nip_lama=? and bulan=? and tahun=? ", params);
        }catch (Exception e){
            return false;
        }
        return true;
    }

    public boolean insertLiburnas(String[] params){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // tgl_libur is the primary key, so inserting a date that is already stored returns
            // false. updateLiburnas takes keterangan then the date, the same order as this insert.
            db.execSQL("insert into liburnas values(?, ?)", params);
        }catch (Exception e){
            return false;
        }
        return true;
    }

    public boolean updateLiburnas(String[] params){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("update liburnas set keterangan=? where tgl_libur=? ", params);
        }catch (Exception e){
            return false;
        }
        return true;
    }

    public boolean insertTipeKetidakhadiran(String[] params){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // Values follow column order, with the integer key tipe_ketidakhadiran last.
            // updateTipeKetidakhadiran keeps that order, so the same array fits both calls.
            db.execSQL("insert into tipe_ketidakhadiran values(?, ?, ?, ?)", params);
        }catch (Exception e){
            return false;
        }
        return true;
    }

    public boolean updateTipeKetidakhadiran(String[] params){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("update tipe_ketidakhadiran set ketidakhadiran=?, nama=?, keterangan=? where tipe_ketidakhadiran=? ", params);
        }catch (Exception e){
            return false;
        }
        return true;
    }

    public boolean insertMemo(String[] params){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // Takes seven values in column order, id_memo through tanggal. nip_lama and tanggal
            // are unique together, which allows one memo per person per date.
            db.execSQL("insert into memo values(?, ?, ?, ?, ?, ?, ?)", params);
        }catch (Exception e){
            return false;
        }
        return true;
    }

    public boolean updateMemo(String[] params){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // The seven-value order of insertMemo works here as well, since the SET columns come
            // first and nip_lama and tanggal close the WHERE clause.
            db.execSQL("update memo set id_memo=?, tipe_ketidakhadiran=?, keterangan=?, disetujui=?, tgldisetujui=? where nip_lama=? and tanggal=?", params);
        }catch (Exception e){
            return false;
        }
        return true;
    }

    public boolean insertLembur(String[] params){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // Columns go in order jammulai, jamselesai, output, tanggal, nip_lama. updateLembur
            // takes the same order, so one array serves both calls.
            db.execSQL("insert into lembur values(?, ?, ?, ?, ?)", params);
        }catch (Exception e){
            return false;
        }
        return true;
    }

    public boolean updateLembur(String[] params){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("update lembur set jammulai=?, jamselesai=?, output=? where tanggal=? and nip_lama=?", params);
        }catch (Exception e){
            return false;
        }
        return true;
    }

    public boolean hapusLembur(String[] params){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // Deletes the row matching tanggal then nip_lama. A missing row still returns true,
            // because no exception is thrown.
            db.execSQL("delete from lembur where tanggal=? and nip_lama=?", params);
        }catch (Exception e){
            return false;
        }
        return true;
    }
}
