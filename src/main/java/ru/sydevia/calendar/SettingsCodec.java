/*
 * Converts a Schedule.Config to and from a JSON string using org.json. encode writes the current
 * template fields at the top level, then overrides, notification settings, a history array with a
 * "from" date on each version, date marks and qualification entries. decode reads that layout
 * back; it requires the base fields and treats history, dateMarks and qualifications as optional.
 * Dates travel as LocalDate.toString strings parsed back with LocalDate.parse, and kinds and mark
 * types travel as enum names, so an unknown name makes valueOf throw.
 */
package ru.sydevia.calendar;

import java.time.LocalDate;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Сериализация настроек пользователя в JSON. */
public final class SettingsCodec {

    /**
     * The same layout serves both the top-level current cycle and each history entry.
     */
    private static JSONObject template(Schedule.Template t) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("mode", t.mode);
        o.put("start", t.start.toString());
        o.put("crews", new JSONArray(t.crews));
        JSONArray cyc = new JSONArray();
        for (Schedule.Kind k : t.cycle) cyc.put(k.name());
        o.put("cycle", cyc);
        return o;
    }

    /**
     * The collections are cleared before filling, so the target's defaults, such as the four-day
     * cycle, are fully replaced. A missing key makes getString or getJSONArray throw
     * JSONException.
     */
    private static void readTemplate(JSONObject o, Schedule.Template t) throws JSONException {
        t.mode = o.getString("mode");
        t.start = LocalDate.parse(o.getString("start"));
        t.crews.clear();
        JSONArray crewsJson = o.getJSONArray("crews");
        for (int i = 0; i < crewsJson.length(); i++) t.crews.add(crewsJson.getString(i));
        t.cycle.clear();
        JSONArray cycJson = o.getJSONArray("cycle");
        for (int i = 0; i < cycJson.length(); i++) {
            t.cycle.add(Schedule.Kind.valueOf(cycJson.getString(i)));
        }
    }

    public static Schedule.Config decode(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        Schedule.Config cfg = new Schedule.Config();
        // Config extends Template, so the top-level fields fill the current cycle directly.
        readTemplate(obj, cfg);
        JSONObject ov = obj.getJSONObject("overrides");
        Iterator<String> it = ov.keys();
        while (it.hasNext()) {
            String key = it.next();
            cfg.overrides.put(LocalDate.parse(key), Schedule.Kind.valueOf(ov.getString(key)));
        }
        cfg.notifications = obj.getBoolean("notifications");
        cfg.filter = obj.getString("filter");
        // The default 120 is dropped so the stored list is used as is; an empty array means
        // nextReminders returns nothing.
        cfg.minutes.clear();
        JSONArray minutes = obj.getJSONArray("minutes");
        for (int i = 0; i < minutes.length(); i++) cfg.minutes.add(minutes.getInt(i));
        JSONArray history = obj.optJSONArray("history");
        if (history != null) {
            for (int i = 0; i < history.length(); i++) {
                JSONObject h = history.getJSONObject(i);
                Schedule.Template t = new Schedule.Template();
                readTemplate(h, t);
                // When two entries share a "from" date, put keeps the later one in the array.
                cfg.history.put(LocalDate.parse(h.getString("from")), t);
            }
        }
        JSONObject dm = obj.optJSONObject("dateMarks");
        if (dm != null) {
            Iterator<String> dk = dm.keys();
            while (dk.hasNext()) {
                String key = dk.next();
                JSONObject m = dm.getJSONObject(key);
                // holiday and type are required, while name falls back to an empty string.
                cfg.dateMarks.put(LocalDate.parse(key), new DayRules.Mark(
                        m.getBoolean("holiday"), m.optString("name", ""),
                        DayRules.Type.valueOf(m.getString("type"))));
            }
        }
        JSONObject q = obj.optJSONObject("qualifications");
        if (q != null) {
            // Only ids listed in Qualifications.IDS are read; any other keys in the object are
            // ignored.
            for (String id : Qualifications.IDS) {
                JSONObject eo = q.optJSONObject(id);
                if (eo == null) continue;
                Qualifications.Entry e = new Qualifications.Entry();
                // An absent key becomes null, which matches encode omitting null dates.
                e.completed = eo.has("completed")
                        ? LocalDate.parse(eo.getString("completed")) : null;
                e.training = eo.has("training")
                        ? LocalDate.parse(eo.getString("training")) : null;
                e.next = eo.has("next")
                        ? LocalDate.parse(eo.getString("next")) : null;
                // The month is clamped into 0..12, so 15 becomes 12 and -3 becomes 0.
                e.medicalMonth = Math.max(0, Math.min(12, eo.optInt("medicalMonth", 0)));
                // Для давления дата хранится в completed; training переносится туда.
                if (id.equals("pressure")) {
                    // A pressure entry that stored only training ends up with that date in
                    // completed and training null.
                    if (e.completed == null) e.completed = e.training;
                    e.training = null;
                }
                e.remind = eo.optBoolean("remind", false);
                // The day count defaults to 30 and is clamped into 0..3650.
                e.days = Math.max(0, Math.min(3650, eo.optInt("days", 30)));
                e.delivered = eo.optString("delivered", "");
                cfg.qualifications.put(id, e);
            }
        }
        return cfg;
    }

    public static String encode(Schedule.Config cfg) throws JSONException {
        // The current template's fields become the top-level keys that decode reads back through
        // readTemplate.
        JSONObject obj = template(cfg);
        JSONObject o = new JSONObject();
        for (Map.Entry<LocalDate, Schedule.Kind> e : cfg.overrides.entrySet()) {
            o.put(e.getKey().toString(), e.getValue().name());
        }
        obj.put("overrides", o);
        obj.put("notifications", cfg.notifications);
        obj.put("filter", cfg.filter);
        obj.put("minutes", new JSONArray(cfg.minutes));
        JSONArray history = new JSONArray();
        for (Map.Entry<LocalDate, Schedule.Template> e : cfg.history.entrySet()) {
            JSONObject h = template(e.getValue());
            h.put("from", e.getKey().toString());
            history.put(h);
        }
        // history is always written, even when empty; decode reads an empty array as no versions.
        obj.put("history", history);
        JSONObject marks = new JSONObject();
        for (Map.Entry<LocalDate, DayRules.Mark> e : cfg.dateMarks.entrySet()) {
            DayRules.Mark m = e.getValue();
            JSONObject mo = new JSONObject();
            mo.put("holiday", m.holiday);
            mo.put("name", m.name);
            mo.put("type", m.type.name());
            marks.put(e.getKey().toString(), mo);
        }
        obj.put("dateMarks", marks);
        JSONObject quals = new JSONObject();
        for (Map.Entry<String, Qualifications.Entry> qe : cfg.qualifications.entrySet()) {
            Qualifications.Entry e = qe.getValue();
            JSONObject eo = new JSONObject();
            // A null date is left out, and decode's has check turns the missing key back into
            // null.
            if (e.completed != null) eo.put("completed", e.completed.toString());
            // Для давления training не сохраняется.
            if (e.training != null && !qe.getKey().equals("pressure")) {
                eo.put("training", e.training.toString());
            }
            if (e.next != null) eo.put("next", e.next.toString());
            // These fields are written unconditionally; decode defaults and clamps them when they
            // are absent.
            eo.put("medicalMonth", e.medicalMonth);
            eo.put("remind", e.remind);
            eo.put("days", e.days);
            eo.put("delivered", e.delivered);
            quals.put(qe.getKey(), eo);
        }
        obj.put("qualifications", quals);
        return obj.toString();
    }
}
