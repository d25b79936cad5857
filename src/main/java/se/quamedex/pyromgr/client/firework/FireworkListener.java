package se.quamedex.pyromgr.client.firework;

/**
 * Provide information for a class to update itself when changes occur to a firework
 * @see Firework
 * */

public interface FireworkListener {

        /**
         * Called after a general change to the firework.
         */
        public void fireworkUpdated();

        /**
         * Called with the index and the ignition that was added.
         */
        public void ignitionAdded(int newIgnitionIndex, FireworkIgnition newIgnition);

        public void ignitionDeleted(int deletedIgnitionIndex, FireworkIgnition delIgnition);

        public void fieldAdded(FireworkFiringField newField);

        public void fieldRemoved(FireworkFiringField delField);

        public void positionAdded(FireworkPosition newPosition);

        public void positionRemoved(FireworkPosition delPosition);


}
