// Stand-in for the app's PHP server, used for tests and the start only: answers the app's .php
// endpoints on 127.0.0.1:80 (stubs/hosts maps the app's host names there) from the Store, which
// starts from stubs/server/seed.txt and keeps what the app changes.
package stub.server;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class AbsensiServer {
    static final String FOTO = "http://absensi-server.example/pengolahan/absensisumut/foto/";
    private static final String KEY = "stub.server.AbsensiServer";
    private static final String[] BULAN = {"Januari", "Februari", "Maret", "April", "Mei", "Juni", "Juli",
            "Agustus", "September", "Oktober", "November", "Desember"};
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Reply NOT_FOUND = new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));

    private record Reply(int code, String type, byte[] body) {}

    private final HttpServer http;
    private Store store;

    private AbsensiServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "absensi-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /**
     * Starts the stand-in once per JVM and (re)loads the store from the seed. Robolectric loads this
     * class again in each sandbox, so the running server is kept in the system properties.
     */
    public static void start() {
        synchronized (System.getProperties()) {
            if (!System.getProperties().containsKey(KEY)) {
                try {
                    AbsensiServer s = new AbsensiServer();
                    System.getProperties().put(KEY, new Runnable[] {s::load, () -> s.http.stop(0)});
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        reset();
    }

    /** Puts the store back to the seed; the server keeps running. */
    public static void reset() {
        Runnable[] r = (Runnable[]) System.getProperties().get(KEY);
        if (r == null) throw new IllegalStateException("AbsensiServer is not running");
        r[0].run();
    }

    public static void stop() {
        Runnable[] r = (Runnable[]) System.getProperties().remove(KEY);
        if (r != null) r[1].run();
    }

    public static void main(String[] args) {
        start();
        System.out.println("AbsensiServer on http://127.0.0.1:80/");
    }

    private synchronized void load() {
        try {
            store = Store.load(Path.of(System.getProperty("stub.server.seed", "stubs/server/seed.txt")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            Map<String, String> p = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            form(ex.getRequestURI().getRawQuery(), p);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                multipart(body, type.replaceAll(".*boundary=\"?([^\";]+).*", "$1"), p, files);
            } else {
                form(new String(body, StandardCharsets.UTF_8), p);
            }
            String path = ex.getRequestURI().getPath();
            r = answer(path.substring(path.lastIndexOf('/') + 1).replace(".php", ""), p, files);
        } catch (RuntimeException | DocumentException e) {
            r = html("0");
        }
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.code(), r.body().length);
        ex.getResponseBody().write(r.body());
        ex.close();
    }

    private static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) p.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** Splits a multipart/form-data body: text parts into p, parts with a filename into files. */
    private static void multipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> files) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote("--" + boundary))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher m = NAME.matcher(h < 0 ? "" : part.substring(0, h));
            if (!m.find()) continue;
            byte[] value = part.substring(h + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (part.substring(0, h).contains("filename=")) files.put(m.group(1), value);
            else p.put(m.group(1), new String(value, StandardCharsets.UTF_8));
        }
    }

    private synchronized Reply answer(String name, Map<String, String> p, Map<String, byte[]> files)
            throws DocumentException {
        Store s = store;
        Store.User u = s.user(first(p, "niplama", "nip_lama", "nip"));
        LocalDate today = LocalDate.now();
        switch (name) {
            case "login2": {
                boolean ok = u != null && (!blank(p.get("pass")) ? u.pass.equals(p.get("pass"))
                        : !blank(p.get("sso")) && u.nip.equals(p.get("nip")));
                if (!ok) return html("0");
                if (!blank(p.get("token"))) u.token = p.get("token");
                Store.User k = s.kabid(u);
                return table(Stream.of(row("uid", u.uid, "nama", u.nama, "nip_lama", u.nip, "telp", u.telp,
                        "id_status_user", u.status, "status_user", u.statusText, "id_bid_bag", u.bid,
                        "bid_bag", u.bidName, "nip_baru", u.nipBaru, "ttduser", u.ttd, "kabid", k.nama,
                        "nip_kabid", k.nipBaru, "ttd_kabid", k.ttd, "idprop", u.prop, "idkab", u.kab)));
            }
            case "loadMesinAbsen":
                return punchTable(s, q -> {
                    Store.User o = s.users.get(q.nip());
                    return !q.wfh() && match(p, "idprop", o.prop) && match(p, "idkab", o.kab) && match(p, "uid", o.uid)
                            && (blank(p.get("sdate")) || !q.time().toLocalDate().isBefore(LocalDate.parse(p.get("sdate"))));
                });
            case "loadAbsen": {
                LocalDate from = LocalDate.parse(p.get("sdate")), to = LocalDate.parse(p.get("edate"));
                return punchTable(s, q -> q.nip().equals(u.nip) && !q.time().toLocalDate().isBefore(from)
                        && !q.time().toLocalDate().isAfter(to));
            }
            case "rekapAbsenPribadi": {
                Store.Rekap r = s.rekap(u.nip, month(p));
                return html("<p><b>Rekap Absensi " + bulan(month(p)) + "</b><br>Hadir: " + r.hadir() + " hari<br>"
                        + "Terlambat: " + r.telat() + " hari (" + durasi(r.detik()) + ")<br>"
                        + "Pulang sebelum waktunya: " + r.cepat() + " hari<br>Absen tidak lengkap: " + r.kurang()
                        + " hari<br>Tidak absen tanpa memo: " + r.alpa() + " hari<br>Memo: " + r.memo() + " hari</p>");
            }
            case "logout":
                if (u == null) return html("0");
                u.token = null;
                return html("1");
            case "simpanLembur":
                s.putLembur(u.nip, LocalDate.parse(p.get("tanggal")), p.get("jammulai"), p.get("jamselesai"), p.get("output"));
                return html("1");
            case "rekapAbsenBidang":
                return rekapBidang(s, p);
            case "libur_nasional":
                return table(s.holidays.entrySet().stream().filter(e -> e.getKey().getYear() == year(p))
                        .map(e -> row("ket", e.getValue(), "tgl", e.getKey().toString())));
            case "tipe_ketidakhadiran":
                return table(s.types.values().stream()
                        .map(t -> row("id", "" + t.id(), "ketidakhadiran", t.code(), "nama", t.nama(), "ket", t.ket())));
            case "listLembur":
                return table(s.lembur.values().stream().filter(l -> l.nip().equals(u.nip) && l.date().getYear() == year(p))
                        .map(l -> row("jam_mulai", l.start(), "jam_selesai", l.end(), "output", l.output(),
                                "tanggal", l.date().toString())));
            case "listMemo":
                return table(s.memos.values().stream().filter(m -> m.nip.equals(u.nip))
                        .flatMap(m -> m.days().stream().filter(d -> d.getYear() == year(p))
                                .map(d -> row("id_memo", "" + m.id, "tipe_ketidakhadiran", "" + m.tipe, "keterangan", m.ket,
                                        "disetujui", m.approved == null ? "0" : "1",
                                        "tgldisetujui", m.approved == null ? "" : m.approved.toString(), "tgl", d.toString()))));
            case "listPersetujuanMemo":
                return table(s.memos.values().stream().filter(m -> {
                    Store.User o = s.users.get(m.nip);
                    return m.approved == null && o.bid.equals(p.get("id_bid_bag")) && match(p, "idprop", o.prop)
                            && match(p, "idkab", o.kab);
                }).map(m -> row("id_memo", "" + m.id, "namauser", s.users.get(m.nip).nama, "niplama", m.nip,
                        "keterangan", m.ket, "sdate", m.from.toString(), "edate", m.to.toString())));
            case "setujuiMemo1": {
                Store.Memo m = memo(s, p);
                if (m == null) return html("0");
                m.approved = today;
                return html("1");
            }
            case "listCutiPribadi":
                return table(s.memos.values().stream().filter(m -> m.nip.equals(u.nip)
                        && s.types.get(m.tipe).code().startsWith("C")
                        && (m.from.getYear() == year(p) || m.to.getYear() == year(p)))
                        .map(m -> row("id_memo", "" + m.id, "jeniscuti", s.types.get(m.tipe).nama(), "niplama", m.nip,
                                "keterangan", m.ket, "sdate", m.from.toString(), "edate", m.to.toString())));
            case "siapaTerlambat":
                return siapaTerlambat(s, p);
            case "ubahPwd":
                if (u == null || "1".equals(p.get("ubahpass")) && blank(p.get("pass"))) return html("0");
                if ("1".equals(p.get("ubahpass"))) u.pass = p.get("pass");
                u.nipBaru = p.getOrDefault("nip_baru", u.nipBaru);
                u.nama = p.getOrDefault("nama", u.nama);
                u.telp = p.getOrDefault("telp", u.telp);
                if (files.containsKey("filettd")) u.ttd = Base64.getEncoder().encodeToString(files.get("filettd"));
                return html("1");
            case "absenWorkFromHome": {
                LocalDate d = LocalDate.parse(p.get("tanggal"));
                Store.Punch in = new Store.Punch(u.nip, d.atTime(LocalTime.parse(p.get("jammasuk"))), "Masuk", true);
                Store.Punch out = new Store.Punch(u.nip, d.atTime(LocalTime.parse(p.get("jampulang"))), "Pulang", true);
                if (!out.time().isAfter(in.time())) return html("0");
                s.punches.removeIf(q -> q.wfh() && q.nip().equals(u.nip) && q.time().toLocalDate().equals(d));
                s.punches.add(in);
                s.punches.add(out);
                return html("1");
            }
            case "simpanMemo":
                return html(simpanMemo(s, u, p) ? "1" : "0");
            case "pdfMEMO": {
                Store.Memo m = memo(s, p);
                if (m == null) return NOT_FOUND;
                Store.User o = s.users.get(m.nip), k = s.kabid(o);
                Store.Tipe t = s.types.get(m.tipe);
                return pdf("Memo Ketidakhadiran", List.of(new String[] {"Nama", o.nama}, new String[] {"NIP", o.nipBaru},
                        new String[] {"NIP lama", o.nip}, new String[] {"Bidang", o.bidName},
                        new String[] {"Jenis", t.code() + " - " + t.nama()}, new String[] {"Keterangan", m.ket},
                        new String[] {"Tanggal", m.from + " s.d. " + m.to},
                        new String[] {"Status", m.approved == null ? "Belum disetujui" : "Disetujui tanggal " + m.approved},
                        new String[] {"Kepala Bidang", k.nama + " (NIP " + k.nipBaru + ")"}));
            }
            case "pdfLembur": {
                if (u == null) return NOT_FOUND;
                List<String[]> rows = new ArrayList<>();
                rows.add(new String[] {"Tanggal", "Mulai", "Selesai", "Uraian pekerjaan"});
                for (Store.Lembur l : s.lembur.values()) {
                    if (l.nip().equals(u.nip) && YearMonth.from(l.date()).equals(month(p))) {
                        rows.add(new String[] {l.date().toString(), l.start(), l.end(), l.output().replaceAll("<br\\s*/?>", "\n")});
                    }
                }
                return pdf("Daftar Lembur " + u.nama + " (" + u.nipBaru + ") " + bulan(month(p)), rows);
            }
            case "lihatLampiranMemo": {
                Store.Memo m = memo(s, p);
                return m == null || m.attachment == null ? NOT_FOUND : new Reply(200, "image/png", Store.png(m.attachment, 160, 120));
            }
            default:
                Store.User o = name.endsWith(".png") ? s.users.get(name.replace(".png", "")) : null;
                return o == null || o.photo == null ? NOT_FOUND : new Reply(200, "image/png", Store.png(o.photo, 96, 96));
        }
    }

    /** Stores a new memo (idmemolama empty) or changes one, always waiting for approval. */
    private static boolean simpanMemo(Store s, Store.User u, Map<String, String> p) {
        LocalDate from = LocalDate.parse(p.get("sdate")), to = LocalDate.parse(p.get("edate"));
        int tipe = Integer.parseInt(p.get("tipe_ketidakhadiran"));
        String ket = p.get("keterangan");
        if (u == null || blank(ket) || to.isBefore(from) || !s.types.containsKey(tipe)) return false;
        Store.Memo m;
        if (blank(p.get("idmemolama"))) {
            m = new Store.Memo();
            m.id = s.memos.keySet().stream().max(Integer::compare).orElse(0) + 1;
            m.nip = u.nip;
        } else {
            m = s.memos.get(Integer.parseInt(p.get("idmemolama").trim()));
            if (m == null || !m.nip.equals(u.nip)) return false;
        }
        m.tipe = tipe;
        m.ket = ket.trim();
        m.from = from;
        m.to = to;
        m.approved = null;
        s.memos.put(m.id, m);
        return true;
    }

    private static Reply rekapBidang(Store s, Map<String, String> p) {
        YearMonth ym = month(p);
        String bid = "Bidang " + p.get("id_bidang");
        StringBuilder rows = new StringBuilder();
        int no = 0;
        for (Store.User o : s.users.values()) {
            if (!o.bid.equals(p.get("id_bidang")) || !match(p, "idprop", o.prop) || !match(p, "idkab", o.kab)) continue;
            bid = o.bidName;
            Store.Rekap r = s.rekap(o.nip, ym);
            rows.append(row("no", "" + ++no, "nip", o.nipBaru, "nama", o.nama, "hadir", "" + r.hadir(), "telat", "" + r.telat(),
                    "waktu", durasi(r.detik()), "cepat", "" + r.cepat(), "kurang", "" + r.kurang(), "memo", "" + r.memo()));
        }
        return html("<html><head><title>Rekap Absensi</title><style>h4 { text-align: center; } "
                + "table { width: 100%; border-collapse: collapse; } th, td { border: 1px solid #000000; padding: 3px; }"
                + "</style></head><body><h4>Rekap Absensi " + esc(bid) + " " + bulan(ym) + "</h4><table><tr><th>No</th>"
                + "<th>NIP</th><th>Nama</th><th>Hadir</th><th>Terlambat</th><th>Waktu terlambat</th><th>Pulang cepat</th>"
                + "<th>Tidak lengkap</th><th>Memo</th></tr>" + rows + "</table></body></html>");
    }

    private static Reply siapaTerlambat(Store s, Map<String, String> p) {
        YearMonth ym = month(p);
        StringBuilder b = new StringBuilder();
        s.users.values().stream().filter(o -> match(p, "idprop", o.prop) && match(p, "idkab", o.kab))
                .map(o -> Map.entry(o, s.rekap(o.nip, ym))).filter(e -> e.getValue().telat() > 0)
                .sorted(Comparator.comparingLong(e -> -e.getValue().detik()))
                .forEach(e -> b.append("<div id=\"terlatwaktu\"><div id=\"jmlhariterlat\">").append(e.getValue().telat())
                        .append("</div><div id=\"detikkjk\">").append(e.getValue().detik())
                        .append("</div><div id=\"stringkjk\">").append(durasi(e.getValue().detik()))
                        .append("</div><div id=\"nama\">").append(esc(e.getKey().nama))
                        .append("</div><div id=\"niplama\">").append(e.getKey().nip)
                        .append("</div><img src=\"").append(e.getKey().photo == null ? "" : FOTO + e.getKey().nip + ".png")
                        .append("\"></div>\n"));
        return html(b.toString());
    }

    private static Reply punchTable(Store s, Predicate<Store.Punch> filter) {
        return table(Stream.concat(Stream.of("<tr><th>uid</th><th>nip</th><th>nama</th><th>waktu</th><th>keterangan</th></tr>"),
                s.punches(filter).stream().map(q -> {
                    Store.User o = s.users.get(q.nip());
                    return row("uid", o.uid, "nip", o.nip, "nama", o.nama,
                            "waktu", q.time().format(TIME), "keterangan", q.kind());
                })));
    }

    private static Reply pdf(String title, List<String[]> rows) throws DocumentException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document doc = new Document(PageSize.A4);
        PdfWriter.getInstance(doc, out);
        doc.open();
        doc.add(new Paragraph(title, new Font(Font.FontFamily.HELVETICA, 14, Font.BOLD)));
        doc.add(new Paragraph(" "));
        PdfPTable table = new PdfPTable(rows.get(0).length);
        table.setWidthPercentage(100);
        for (String[] r : rows) {
            for (String c : r) table.addCell(c);
        }
        doc.add(table);
        doc.close();
        return new Reply(200, "application/pdf", out.toByteArray());
    }

    private static Store.Memo memo(Store s, Map<String, String> p) {
        Store.Memo m = s.memos.get(Integer.parseInt(p.get("idmemo").trim()));
        return m == null || !blank(p.get("niplama")) && !m.nip.equals(p.get("niplama").trim()) ? null : m;
    }

    private static Reply html(String body) {
        return new Reply(200, "text/html; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply table(Stream<String> rows) {
        return html("<table>\n" + rows.collect(Collectors.joining()) + "</table>");
    }

    /** A table row of td cells: id, value, id, value, ... (values escaped, only <br> kept). */
    private static String row(String... cells) {
        StringBuilder b = new StringBuilder("<tr>");
        for (int i = 0; i < cells.length; i += 2) {
            b.append("<td id=\"").append(cells[i]).append("\">").append(esc(cells[i + 1])).append("</td>");
        }
        return b.append("</tr>\n").toString();
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("&lt;br&gt;", "<br>");
    }

    private static String first(Map<String, String> p, String... keys) {
        for (String k : keys) {
            if (!blank(p.get(k))) return p.get(k).trim();
        }
        return "";
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    /** True when the parameter is absent or equals the value. */
    private static boolean match(Map<String, String> p, String key, String value) {
        return blank(p.get(key)) || p.get(key).trim().equals(value);
    }

    private static int year(Map<String, String> p) {
        return Integer.parseInt(p.get("tahun").trim());
    }

    private static YearMonth month(Map<String, String> p) {
        return YearMonth.of(year(p), Integer.parseInt(p.get("bulan").trim()));
    }

    private static String bulan(YearMonth ym) {
        return BULAN[ym.getMonthValue() - 1] + " " + ym.getYear();
    }

    private static String durasi(long s) {
        return s / 3600 + " jam " + s % 3600 / 60 + " menit " + s % 60 + " detik";
    }
}
