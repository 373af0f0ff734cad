/*
 * Groups Observable records for one constellation type and time, bucketed by carrier frequency in
 * a HashMap. The getters flatten one bucket or all buckets into a fresh array. The map itself is
 * shared by reference through the constructor, getList and setList.
 */
package gnss;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class ObservablesList {

    int constellationType;
    double time;

    // key = carrier frequency
    HashMap<Float, ArrayList<Observable>> list = new HashMap<>(2);

    public ObservablesList() {
    }

    public ObservablesList(int constellationType, double time, HashMap<Float, ArrayList<Observable>> list) {
        this.constellationType = constellationType;
        this.time = time;
        // The caller's map is stored as-is, so later changes to it show through here.
        this.list = list;
    }

    public int getConstellationType() {
        return constellationType;
    }

    public void setConstellationType(int constellationType) {
        this.constellationType = constellationType;
    }

    public double getTime() {
        return time;
    }

    public void setTime(double time) {
        this.time = time;
    }

    /**
     * Walks the keys in HashMap iteration order, which is neither insertion nor frequency order,
     * and returns the bucket at index pos. For example, with two frequencies, pos 1 gives
     * whichever key iterates second. A negative or too-large pos returns an empty array.
     */
    public Observable[] getArray(int pos){
        int count = 0;
        Observable[] obsArray = new Observable[0];
        for (Float key: list.keySet()) {
            if(count== pos){
                ArrayList<Observable> dataArrayList = list.get(key);
                int wSize = dataArrayList.size();
                obsArray = new Observable[wSize];
                for (int j = 0; j < wSize; j++) {
                    obsArray[j] = dataArrayList.get(j);
                    Log.d("GNSS","key "+key+" position "+pos+" obs "+obsArray[j].toString());
                }
                break;
            }
            count++;
        }
        return obsArray;
    }

    public Observable[] getArrayForFreq(float freq){
        Observable[] obsArray = new Observable[0];
        // The float is boxed to Float, and lookup needs an exactly equal key value; a near miss
        // finds nothing.
        ArrayList<Observable> obs = list.get(freq);
        if(obs != null){
            int wSize = obs.size();
            obsArray = new Observable[wSize];
            for (int j = 0; j < wSize; j++) {
                obsArray[j] = obs.get(j);
            }
        }
        // An unknown frequency gives an empty array, never null.
        return obsArray;
    }

    /**
     * Concatenates every bucket in key iteration order; an empty map gives an empty array.
     */
    public Observable[] getAll(){
        Set<Float> keys = list.keySet();
        ArrayList<Observable> allObservables = new ArrayList<>(10);
        for (Float key: keys) {
            ArrayList<Observable> dataArrayList = list.get(key);
            allObservables.addAll(dataArrayList);
        }
        return allObservables.toArray(new Observable[allObservables.size()]);
    }

    /**
     * Returns the live map, not a copy, so callers can change its contents.
     */
    public HashMap<Float, ArrayList<Observable>> getList() {
        return list;
    }

    public void setList(HashMap<Float, ArrayList<Observable>> list) {
        this.list = list;
    }

}
