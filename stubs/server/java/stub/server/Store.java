// Stand-in for the app's PHP server, used for tests and the start only: its in-memory store, loaded
// from stubs/server/seed.txt (the format is described at the top of that file) and changed by what
// the app sends.
package stub.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

final class Store {
    static final LocalTime LATE = LocalTime.of(7, 30), NOON = LocalTime.of(12, 0), FOUR = LocalTime.of(16, 0);

    static final class User {
        String nip, pass, nama, telp, nipBaru, status, statusText, bid, bidName, prop, kab, uid, photo, ttd, token;
    }

    static final class Memo {
        int id, tipe;
        String nip, ket, attachment;
        LocalDate from, to, approved;

        /** The weekdays from sdate to edate: one row each in listMemo. */
        List<LocalDate> days() {
            return from.datesUntil(to.plusDays(1)).filter(Store::weekday).collect(Collectors.toList());
        }
    }

    record Tipe(int id, String code, String nama, String ket) {}

    record Punch(String nip, LocalDateTime time, String kind, boolean wfh) {}

    record Lembur(String nip, LocalDate date, String start, String end, String output) {}

    /** A user's month: days with a punch, late days and seconds, early leaves, incomplete days, absent days without memo, memo days. */
    record Rekap(int hadir, int telat, long detik, int cepat, int kurang, int alpa, int memo) {}

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<Integer, Tipe> types = new LinkedHashMap<>();
    final Map<LocalDate, String> holidays = new TreeMap<>();
    final Map<Integer, Memo> memos = new TreeMap<>();
    final Map<String, Lembur> lembur = new TreeMap<>();
    final List<Punch> punches = new ArrayList<>();

    static Store load(Path seed) throws IOException {
        Store s = new Store();
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) rows.add(line.trim().split("\\s*\\|\\s*", -1));
        }
        for (String[] f : rows) {
            if (f[0].equals("libur")) s.holidays.put(s.date(f[1]), f[2]);
        }
        List<String[]> routine = new ArrayList<>();
        Map<String, String[]> days = new LinkedHashMap<>();
        for (String[] f : rows) {
            switch (f[0]) {
                case "user" -> {
                    User u = new User();
                    u.nip = f[1]; u.pass = f[2]; u.nama = f[3]; u.telp = f[4]; u.nipBaru = f[5];
                    u.status = f[6]; u.statusText = f[7]; u.bid = f[8]; u.bidName = f[9];
                    u.prop = f[10]; u.kab = f[11]; u.uid = f[12];
                    u.photo = f[13].equals("-") ? null : f[13];
                    u.ttd = Base64.getEncoder().encodeToString(png(f[14], 90, 40));
                    s.users.put(u.nip, u);
                }
                case "tipe" -> s.types.put(Integer.parseInt(f[1]), new Tipe(Integer.parseInt(f[1]), f[2], f[3], f[4]));
                case "memo" -> {
                    Memo m = new Memo();
                    m.id = Integer.parseInt(f[1]); m.nip = f[2]; m.tipe = Integer.parseInt(f[3]);
                    m.from = s.date(f[4]); m.to = s.date(f[5]); m.ket = f[6];
                    m.approved = f[7].equals("-") ? null : s.date(f[7]);
                    m.attachment = f[8].equals("-") ? null : f[8];
                    s.memos.put(m.id, m);
                }
                case "lembur" -> s.putLembur(f[1], s.date(f[2]), f[3], f[4], f[5]);
                case "rutin" -> routine.add(f);
                case "hari" -> days.put(f[1] + " " + s.date(f[2]), f);
                case "libur" -> { }
                default -> throw new IOException("unknown seed record: " + f[0]);
            }
        }
        for (String[] r : routine) {
            for (LocalDate d = s.date(r[2]); !d.isAfter(LocalDate.now()); d = d.plusDays(1)) {
                if (s.workday(d) && !days.containsKey(r[1] + " " + d) && s.memoOn(r[1], d) == null) {
                    s.punch(r[1], d, r[3], "Masuk");
                    s.punch(r[1], d, r[4], "Pulang");
                }
            }
        }
        for (String[] h : days.values()) {
            LocalDate d = s.date(h[2]);
            s.punch(h[1], d, h[3], "Masuk");
            s.punch(h[1], d, h[4], "Pulang");
        }
        return s;
    }

    /** Resolves a seed date: d+N, w-N, mK:D[w] or y:MM-DD (see seed.txt). */
    LocalDate date(String s) {
        LocalDate today = LocalDate.now();
        switch (s.charAt(0)) {
            case 'd':
                return today.plusDays(Integer.parseInt(s.substring(1)));
            case 'w':
                int n = Integer.parseInt(s.substring(1)), step = n < 0 ? -1 : 1;
                LocalDate d = today;
                for (int i = 0; i != n; i += step) {
                    do d = d.plusDays(step); while (!workday(d));
                }
                return d;
            case 'y':
                return LocalDate.parse(today.getYear() + "-" + s.substring(2));
            case 'm':
                String[] p = s.substring(1).split(":");
                boolean shift = p[1].endsWith("w");
                d = today.plusMonths(Integer.parseInt(p[0])).withDayOfMonth(Integer.parseInt(p[1].replace("w", "")));
                while (shift && !workday(d)) d = d.plusDays(1);
                return d;
            default:
                throw new IllegalArgumentException("bad seed date: " + s);
        }
    }

    static boolean weekday(LocalDate d) {
        return d.getDayOfWeek().getValue() < 6;
    }

    boolean workday(LocalDate d) {
        return weekday(d) && !holidays.containsKey(d);
    }

    private void punch(String nip, LocalDate d, String time, String kind) {
        if (!time.equals("-")) punches.add(new Punch(nip, d.atTime(LocalTime.parse(time)), kind, false));
    }

    void putLembur(String nip, LocalDate d, String start, String end, String output) {
        LocalTime.parse(start);
        LocalTime.parse(end);
        lembur.put(nip + " " + d, new Lembur(nip, d, start, end, output == null ? "" : output));
    }

    /** A user by NIP lama or NIP baru, or null. */
    User user(String nip) {
        return users.values().stream().filter(u -> u.nip.equals(nip) || u.nipBaru.equals(nip)).findFirst().orElse(null);
    }

    /** The head (status 2) of the user's division, or the user itself. */
    User kabid(User u) {
        return users.values().stream().filter(k -> k.status.equals("2") && k.bid.equals(u.bid)).findFirst().orElse(u);
    }

    Memo memoOn(String nip, LocalDate d) {
        return memos.values().stream().filter(m -> m.nip.equals(nip) && !d.isBefore(m.from) && !d.isAfter(m.to))
                .findFirst().orElse(null);
    }

    /** The punches that match, in time order: machine punches only once their time has passed. */
    List<Punch> punches(Predicate<Punch> filter) {
        LocalDateTime now = LocalDateTime.now();
        return punches.stream().filter(p -> (p.wfh() || !p.time().isAfter(now)) && filter.test(p))
                .sorted(Comparator.comparing(Punch::time)).collect(Collectors.toList());
    }

    Rekap rekap(String nip, YearMonth ym) {
        Map<LocalDate, LocalTime[]> day = new TreeMap<>();
        for (Punch p : punches(p -> p.nip().equals(nip) && YearMonth.from(p.time()).equals(ym))) {
            LocalTime[] t = day.computeIfAbsent(p.time().toLocalDate(), k -> new LocalTime[2]);
            if (p.kind().equals("Masuk") && t[0] == null) t[0] = p.time().toLocalTime();
            if (p.kind().equals("Pulang")) t[1] = p.time().toLocalTime();
        }
        int telat = 0, cepat = 0, kurang = 0, alpa = 0, memo = 0;
        long detik = 0;
        for (LocalTime[] t : day.values()) {
            if (t[0] != null && t[0].isAfter(LATE)) {
                telat++;
                detik += Duration.between(LATE, t[0]).getSeconds();
            }
            if (t[1] != null && t[1].isAfter(NOON) && t[1].isBefore(FOUR)) cepat++;
            if (t[0] == null || t[1] == null) kurang++;
        }
        for (LocalDate d = ym.atDay(1); !d.isAfter(ym.atEndOfMonth()); d = d.plusDays(1)) {
            if (weekday(d) && memoOn(nip, d) != null) memo++;
            else if (workday(d) && d.isBefore(LocalDate.now()) && !day.containsKey(d)) alpa++;
        }
        return new Rekap(day.size(), telat, detik, cepat, kurang, alpa, memo);
    }

    /** A plain one-colour PNG (#rrggbb). */
    static byte[] png(String colour, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = Integer.parseInt(colour.substring(1), 16);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) img.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
