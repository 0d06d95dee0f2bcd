/*
 * Holds up to maxSize key/value string pairs in two parallel lists, newest at the front. offer
 * adds a pair and, once full, evicts the oldest and returns its key parsed as an int, else -1;
 * indexOf, returnElement2 and remove find a key, read its value and drop the pair.
 */
package net.brimedor;

import java.util.LinkedList;

public class FifoQueue {

    private int maxSize;
    private LinkedList<String> storageArea;
    private LinkedList<String> storageArea2;

     public FifoQueue(int maxSize) {
       this.maxSize = maxSize;
       storageArea = new LinkedList<>();
       storageArea2 = new LinkedList<>();
     }

     public int offer(String element, String element2) {
        int rc=-1;
        if(storageArea.size() < maxSize) {
            storageArea.addFirst(element);
            storageArea2.addFirst(element2);
        } else
        {
            // read the oi of the last item.
            rc = Integer.parseInt(storageArea.getLast());
            // Both tails go together so each index still pairs a key with its value.
            storageArea.removeLast();
            storageArea2.removeLast();
            storageArea.addFirst(element);
            storageArea2.addFirst(element2);
        }
        return(rc);
     }

     public int indexOf(String element) {
         return(storageArea.indexOf(element));
     }

    public String returnElement2(int index){
         return(storageArea2.get(index));
     }

     public void remove(int index) {
         storageArea.remove(index);
         storageArea2.remove(index);
     }
}
