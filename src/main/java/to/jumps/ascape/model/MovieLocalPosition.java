package to.jumps.ascape.model;

import com.orhanobut.logger.Logger;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("MovieLocalPosition")
public class MovieLocalPosition extends ParseObject {

    /**
     * These fields shadow the Parse-stored values and are never read; the getters use Parse
     * fields.
     */
    public int localIntPosition;
    public String movieId;

    public MovieLocalPosition(){

    }

    public int getLocalIntPosition() {
        return getInt("localIntPosition");
    }

    public void setLocalIntPosition(int localIntPosition) {
        put("localIntPosition", localIntPosition);
    }

    public String getMovieId() {
        return getString("movieId");
    }

    public void setMovieId(String movieId) {
        put("movieId", movieId);
    }

    public void updateLocalPosition(){
        // Sets this record to the current maximum plus one, e.g. max 7 gives 8; an empty store
        // gives 1.
        int nextPosition = getHighestPosition();
        setLocalIntPosition(nextPosition += 1);
    }

    /**
     * Returns the current highest position, not the next one; a query failure yields 0.
     */
    public int getHighestPosition() {
        int localIntPosition = 0;
        try {
            ParseQuery<MovieLocalPosition> query = ParseQuery.getQuery(MovieLocalPosition.class);
            query.fromLocalDatastore();
            query.orderByDescending("localIntPosition");
            // Runs a synchronous local query, so it blocks the calling thread.
            MovieLocalPosition mlp = query.getFirst();
            localIntPosition = mlp.getLocalIntPosition();
            Logger.d("Next position is " + Integer.toString(localIntPosition) + ", latestMovieId is " + mlp.getMovieId());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return localIntPosition;
    }

    public static void updateMoviePositionById(String id) {
        MovieLocalPosition mlp = null;
        try{
            ParseQuery<MovieLocalPosition> query = ParseQuery.getQuery(MovieLocalPosition.class);
            query.fromLocalDatastore();
            mlp = query.whereEqualTo("movieId", id).getFirst();
        } catch (ParseException e) {
            Logger.d("MoviePositions empty");
        }

        // Move the item with this id to the top position
        // If it doesn't exist in the local datastore, create a new one and pin it
        if (mlp != null) {
            // An existing record is pinned again, so the new position is kept in the store.
            mlp.updateLocalPosition();
            mlp.pinInBackground();
        } else {
            MovieLocalPosition mlpNewGen = new MovieLocalPosition();
            mlpNewGen.setMovieId(id);
            mlpNewGen.updateLocalPosition();
            mlpNewGen.pinInBackground();
        }
    }
}
