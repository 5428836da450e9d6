/*
 * Turns content collections and maps into Base64 strings of ObjectOutputStream data holding only
 * the local storage ids, and rebuilds them by reading those ids back and looking each one up
 * through a Queryable. A reader must be handed an ObjectInputStream over the decoded bytes and
 * must read in the same layout the writer used. The write methods catch IOException, log it and
 * return null instead of throwing, while the read methods let IOException and SQLException
 * through. A single object can also be written whole with Java serialization and read back.
 */
package com.apple.fashion.library.operation;

import android.util.Base64;

import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.model.Content;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PersistenceUtils
{
    @Inject
    public PersistenceUtils()
    {
    }

    /**
     * Reads one collection block: an int count followed by that many UTF ids. Ids the Queryable
     * cannot find are logged and skipped, so fewer items than the count may be added, and items
     * are appended to whatever the collection already holds.
     */
    public <T> void readPersistedObjectCollection(ObjectInputStream inputStream, Collection<T> collection, Queryable<T> queryable)
            throws IOException, SQLException
    {
        T part;
        int size = inputStream.readInt();
        String localStorageId;
        for (int i = 0; i < size; i++)
        {
            localStorageId = inputStream.readUTF();
            part = queryable.queryForId(localStorageId);
            if (part != null)
            {
                collection.add(part);
            }
            else
            {
                DpsLog.e(DpsLogCategory.DATABASE, "Unable to find FolioPart: " + localStorageId);
            }
        }
    }

    /**
     * This method is responsible for serialising all collections of content and turning it into
     * a Base64 String for database storage.
     *
     * @param contentCollections A collection of collections containing content.
     * @return the Base64 string, or null if serialization failed
     */
    public String writeObjectCollectionsForPersistence(Iterable<? extends Collection<? extends Content<?>>> contentCollections)
            throws IOException
    {
        String base64String = null;

        ByteArrayOutputStream outputStream;
        try
        {
            outputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputStream);
            // Each collection is written as its size then its ids, e.g. ids "a" and "b" give int
            // 2, UTF "a", UTF "b". No count of collections is written, so a reader must already
            // know how many blocks to read and call readPersistedObjectCollection once per block.
            for (Collection<? extends Content<?>> set : contentCollections)
            {
                // Holding each collection's monitor keeps the size and ids written consistent with
                // code that changes the collection under the same lock.
                synchronized (set)
                {
                    objectOutputStream.writeInt(set.size());
                    for (Content<?> content : set)
                    {
                        // writeUTF throws for an id whose encoded form exceeds 65535 bytes; that
                        // lands in the catch below and makes the result null.
                        objectOutputStream.writeUTF(content.getLocalStorageId());
                    }
                }
            }
            objectOutputStream.close();

            base64String = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);

            outputStream.close();
        }
        catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
        }

        return base64String;
    }

    /**
     * Reads the layout written by writeObjectMapForPersistence: an int entry count, then per entry
     * an int item count, the key, and the item ids. An entry whose ids are all missing still gets
     * an empty list, and a key already in the map is overwritten.
     */
    public <T> void readPersistedObjectMap(ObjectInputStream inputStream, Map<String, ArrayList<T>> map,
                                           Queryable<T> queryable)
            throws IOException, SQLException
    {
        String mapKey;
        String localStorageId;
        int mapSize = inputStream.readInt();
        T item;
        for (int i = 0; i < mapSize; i++)
        {
            int collectionSize = inputStream.readInt();
            mapKey = inputStream.readUTF();
            ArrayList<T> collection = new ArrayList<T>();
            for (int j = 0; j < collectionSize; j++)
            {
                localStorageId = inputStream.readUTF();
                item = queryable.queryForId(localStorageId);
                if (item != null)
                {
                    collection.add(item);
                }
                else
                {
                    DpsLog.e(DpsLogCategory.DATABASE, "Unable to find FolioPart: " + localStorageId);
                }
            }
            map.put(mapKey, collection);
        }
    }

    public String writeObjectMapForPersistence(Map<String, ? extends Collection<? extends Content<?>>> contentMap)
            throws IOException
    {
        String base64String = null;

        ByteArrayOutputStream outputStream;
        try
        {
            outputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputStream);
            // Each entry's size is written before its key, and readPersistedObjectMap reads them
            // in that same order; changing one side alone breaks the other.
            objectOutputStream.writeInt(contentMap.size());
            for (Map.Entry<String, ? extends Collection<? extends Content<?>>> entry : contentMap.entrySet())
            {
                Collection<? extends Content<?>> set = entry.getValue();
                synchronized (set)
                {
                    objectOutputStream.writeInt(set.size());
                    objectOutputStream.writeUTF(entry.getKey());
                    for (Content<?> content : set)
                    {
                        objectOutputStream.writeUTF(content.getLocalStorageId());
                    }
                }
            }
            objectOutputStream.close();

            base64String = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);

            outputStream.close();
        }
        catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
        }

        return base64String;
    }

    /**
     * Returns null both when the stored object is null and when its class cannot be loaded; either
     * case is logged, not thrown.
     */
    public Object readPersistedObject(ObjectInputStream inputStream)
            throws IOException
    {
        Object theObject = null;
        try
        {
            theObject = inputStream.readObject();
            if (theObject == null)
            {
                DpsLog.e(DpsLogCategory.DATABASE, "Read object return null");
            }
        }
        catch (ClassNotFoundException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, "ClassNotFoundException: There was a problem de-serializing the content ");
        }
        return theObject;
    }

    public <T> String writeObjectForPersistence(T object)
            throws IOException
    {
        String base64String = null;

        ByteArrayOutputStream outputStream;
        try
        {
            outputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputStream);
            // The whole object graph is serialized, so any reachable object that is not
            // Serializable causes an exception that is caught here, and null is returned.
            objectOutputStream.writeObject(object);
            objectOutputStream.close();

            base64String = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);

            outputStream.close();
        }
        catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the content");
        }

        return base64String;
    }
}
