package bratavio.rna;

import java.io.Serializable;

/**
 *
 * A utility class to return integer partitions for a given integer input.
 *
 */

public class Partition implements Serializable {

    int objects;    // Total objects to partition
    int modules;    // How many modules to partition
    int[] partitions; // The set of integers currently representing the partition

    public Partition() {

    }

    /**
     * Multiplies each part by the given factor, e.g. parts {3,1} with 0.25f give {0.75,0.25}.
     */
    public float[] getPercentages(float object) {

        float[] perc = new float[this.partitions.length];

        for (int x = 0; x < this.partitions.length; x++) {

            perc[x] = this.partitions[x] * object;
        }

        return perc;
    }


    public int getObjectNumber() {

        return this.objects;
    }


    public void setObjectNumber(int objects) {

        this.objects = objects;
    }


    public int getModuleNumber() {

        return this.modules;
    }


    public void setModuleNumber(int modules) {

        this.modules = modules;
    }


    public int[] getPartitions() {

        return this.partitions;
    }


    public void setPartitions(int[] parts) {

        this.partitions = parts;
    }


    public void reset() throws Exception {

        // Every module needs at least one object, so there must be no more modules than objects.
        if (this.modules > this.objects) {

            throw new Exception("modules " + this.modules + " > objects " + this.objects);

        }

        this.partitions = fill(this.objects, this.modules);
    }


    public int[] fill(int total, int modules) throws Exception {

        // The first part takes the remainder and all others get 1, e.g. total 5 with 3 modules
        // gives {3,1,1}.
        int[] set = new int[modules];

        for (int x = 0; x < set.length; x++) set[x] = 1;

        set[0] = total - modules + 1;

        return set;
    }


    /**
     * Steps to the next partition in reverse lexicographic order: lower the right-most part above
     * 1 (last part excluded) and refill the tail starting from that part. Example with 5 objects
     * and 3 modules: {3,1,1} becomes {2,2,1}.
     */
    public int[] next() throws Exception {

        int position = this.partitions.length - 2;  // Goes right to left

        // Finds the right-most position that's greater than 1

        while (this.partitions[position] == 1 && position > 0) position--;

        this.partitions[position]--;    // Decrease the right-most position greater than 1 by 1

        int[] temp = new int[position + 1];     // Create a new array up to position

        System.arraycopy(this.partitions, 0, temp, 0, position + 1);

        // Refill the positions after it so the total stays equal to the object count.

        int sum = sum(temp);

        // This is the remainder to spread over the parts after position; each of them gets at
        // least 1.
        int diff = this.objects - sum;

        // Modules remaining after position

        int modulesLeft = this.modules - (position + 1);

        int[] addition = fill(diff, modulesLeft);

        int[] totalParts = new int[this.modules];

        System.arraycopy(temp, 0, totalParts, 0, temp.length);
        System.arraycopy(addition, 0, totalParts, temp.length, addition.length);

        this.setPartitions(totalParts);

        return this.getPartitions();

    }


    public int sum(int[] list) {

        int sum = 0;

        for (int x = 0; x < list.length; x++) {

            sum = sum + list[x];
        }

        return sum;
    }

}
