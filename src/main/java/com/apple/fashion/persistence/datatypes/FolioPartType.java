/*
 * Maps a FolioPart field to a string column for ORMLite and back. Writing stores the part's local
 * storage id. Reading takes the column's string through resultToSqlArg and turns it back into an
 * object by looking it up in the Article DAO first, then in the OtherFolioPart DAO. One shared
 * instance is returned by getSingleton.
 */
package com.apple.fashion.persistence.datatypes;

import com.apple.fashion.model.Article;
import com.apple.fashion.model.FolioPart;
import com.apple.fashion.model.OtherFolioPart;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;

import java.lang.reflect.Field;
import java.sql.SQLException;

/**
 * A custom ORMLite BaseDataType that transforms FolioPart definitions to database String
 * references and back.
 * This type is intended to be used for ORMLite fields of type FolioPart
 */
public class FolioPartType extends BaseDataType {

    private static final FolioPartType _singleton = new FolioPartType();
    private static final String[] _associatedClassNames = { "com.apple.fashion.model.FolioPart" };

    private FolioPartType() {
        // Declared as SqlType.STRING with an empty class array, so field matching relies on
        // isValidForField and the associated class names.
        super(SqlType.STRING, new Class[0]);
    }

    protected FolioPartType(final SqlType sqlType, final Class<?>[] classes) {
        super(sqlType, classes);
    }

    public static FolioPartType getSingleton() {
        return _singleton;
    }

    @Override
    public String[] getAssociatedClassNames() {
        return _associatedClassNames;
    }

    @Override
    public boolean isValidForField(final Field field) {
        // Accepts fields declared as FolioPart or any subtype, such as Article or OtherFolioPart.
        return FolioPart.class.isAssignableFrom(field.getType());
    }

    @Override
    public boolean isAppropriateId() {
        return false;
    }

    @Override
    public boolean isComparable() {
        return true;
    }

    @Override
    public Class<?> getPrimaryClass() {
        return FolioPart.class;
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
        final String id = (String) sqlArg;
        // Article ids are tried first, so an id present in both tables resolves to the Article. An
        // id found in neither table makes the read fail with an SQLException instead of yielding
        // null.
        FolioPart result = Article.getDao().queryForId(id);
        if(result == null){
            result = OtherFolioPart.getDao().queryForId(id);
            if(result == null){
                throw new SQLException("Could not find FolioPart for id: " + id);
            }
        }
        return result;
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
        try{
            FolioPart p = (FolioPart) javaObject;
            // A null part is written as a null column. A value that is not a FolioPart fails the
            // cast and is rethrown as an SQLException naming the value.
            return p == null?null:p.getLocalStorageId();
        }catch(final Exception e){
            throw SqlExceptionUtil.create("Could not serialize FolioPart: " + javaObject, e);
        }
    }

    @Override
    public Object parseDefaultString(FieldType fieldType, String defaultString) throws SQLException {
        throw new SQLException("Default values for FolioPart types are not supported");
    }

    @Override
    public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnIndex) throws SQLException {
        // The raw id string read here is what ORMLite later passes to sqlArgToJava for lookup.
        return results.getString(columnIndex);
    }
}
