/*
 * Goals are kept as one JSON string under the key "goals" in a private preferences file. load
 * parses the whole array and save rewrites the whole array, so every change replaces the full
 * list. The persist extension sets the Compose state and then saves the same list, which keeps the
 * screen and the stored copy in step.
 */
package lk.cambridgecouncil.marketer.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

/** The marketer's goals, kept on the phone as one JSON array in SharedPreferences. */
class GoalsStore(context: Context) {
    private val prefs = context.getSharedPreferences("klc_goals", Context.MODE_PRIVATE)

    /**
     * A missing key reads as "[]", which gives an empty list. Each stored object must carry all
     * six fields: getLong and getInt throw JSONException when a field is absent, and valueOf
     * throws IllegalArgumentException for an unknown status name.
     */
    fun load(): List<Goal> {
        val arr = JSONArray(prefs.getString("goals", null) ?: "[]")
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Goal(o.getLong("id"), o.getString("name"), o.getInt("visited"), o.getInt("captured"),
                o.getInt("studentsPer"), GoalStatus.valueOf(o.getString("status")))
        }
    }

    fun save(goals: List<Goal>) {
        val arr = JSONArray()
        for (g in goals) {
            // The status is written by its enum name, and load reads it back with valueOf.
            // Renaming a GoalStatus constant therefore makes goals stored under the old name fail
            // to load.
            arr.put(JSONObject().put("id", g.id).put("name", g.name).put("visited", g.visited)
                .put("captured", g.captured).put("studentsPer", g.studentsPer).put("status", g.status.name))
        }
        prefs.edit().putString("goals", arr.toString()).apply()
    }
}

/** Shows [list] and keeps it on the phone. */
fun MutableState<List<Goal>>.persist(store: GoalsStore, list: List<Goal>) {
    // The state is set first so the screen recomposes with the list. The same list is then written
    // out.
    value = list
    store.save(list)
}
