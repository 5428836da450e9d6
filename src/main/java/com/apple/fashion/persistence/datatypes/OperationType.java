/*
 * Maps an Operation field to a string column for ORMLite and back, storing the operation's id. On
 * read, the id is looked up in four DAOs in a fixed order: section download, section update, folio
 * download, then folio update. The first match is returned. Unlike the folio part mapping, an id
 * that matches nothing reads back as null instead of raising an error, and the type reports itself
 * as not comparable. One shared instance is returned by getSingleton.
 */
package com.apple.fashion.persistence.datatypes;

import com.apple.fashion.library.operation.FolioDownload;
import com.apple.fashion.library.operation.FolioUpdate;
import com.apple.fashion.library.operation.Operation;
import com.apple.fashion.library.operation.SectionDownload;
import com.apple.fashion.library.operation.SectionUpdate;
import com.apple.fashion.persistence.Persistable;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;

import java.lang.reflect.Field;
import java.sql.SQLException;

/**
 * A custom ORMLite BaseDataType that transforms Operation definitions to database String
 * references and back.
 * This type is intended to be used for ORMLite fields of type Operation
 */
public class OperationType extends BaseDataType {

    private static final OperationType _singleton = new OperationType();
    private static final String[] _associatedClassNames = { "com.apple.fashion.library.operation.Operation" };

    private OperationType() {
            // Declared as SqlType.STRING with an empty class array, so field matching relies on
            // isValidForField and the associated class names.
            super(SqlType.STRING, new Class[0]);
        }

        protected OperationType(final SqlType sqlType, final Class<?>[] classes) {
            super(sqlType, classes);
        }

        public static OperationType getSingleton() {
            return _singleton;
        }

        @Override
    public String[] getAssociatedClassNames() {
            return _associatedClassNames;
        }

        @Override
        public boolean isValidForField(final Field field) {
            // Accepts fields declared as Operation or any subtype.
            return Operation.class.isAssignableFrom(field.getType());
        }

        @Override
        public boolean isAppropriateId() {
            return false;
        }

        @Override
        public boolean isComparable() {
            return false;
        }

        @Override
        public Class<?> getPrimaryClass() {
            return Operation.class;
        }

        @Override
        public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
            final String id = (String) sqlArg;
            // The order of lookups sets precedence: an id present in both the SectionDownload and
            // FolioUpdate tables resolves to the SectionDownload. When all four lookups miss, the
            // method returns null.
            Operation result = SectionDownload.getDao().queryForId(id);
            if(result == null){
                result = SectionUpdate.getDao().queryForId(id);
                if(result == null){
                    result = FolioDownload.getDao().queryForId(id);
                    if(result == null){
                        result = FolioUpdate.getDao().queryForId(id);
                        if(result == null){
                            result = null;
                        }
                    }
                }
            }
            return result;
        }

        @Override
        public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
            try{
                Operation p = (Operation) javaObject;
                // Only Persistable operations write their id. Any other Operation, and a null
                // value, are written as a null column. A value that is not an Operation fails the
                // cast and is rethrown as an SQLException naming the value.
                return p instanceof Persistable?p.getId():null;
            }catch(final Exception e){
                throw SqlExceptionUtil.create("Could not serialize Operation: " + javaObject, e);
            }
        }

        @Override
        public Object parseDefaultString(FieldType fieldType, String defaultString) throws SQLException {
            // Any default string declared for such a field is rejected with an SQLException.
            throw new SQLException("Default values for Operation types are not supported");
        }

        @Override
        public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnIndex) throws SQLException {
            // The raw id string read here is what ORMLite later passes to sqlArgToJava for lookup.
            return results.getString(columnIndex);
        }
    }
