/*
 * Stores one row per notification with a pending remind-me-later, and checks whether that reminder
 * should fire. Each row holds the notification id, a serialized list of context containers, a
 * notification category and a rule id. A static block builds the column mappers once, derives the
 * column projection from them and creates the factory. The static query, the static delete and the
 * instance save all reach the same table URI through that factory. A loaded record is then tested
 * against the current assistant contexts or against a rule.
 */
package com.galteria.data.object.assistant;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.galteria.communication.notifications.NotificationFilters;
import com.galteria.communication.notifications.Utilities;
import com.galteria.data.object.assistant.rule.ContextContainer;
import com.galteria.data.object.assistant.rule.Rule;
import com.galteria.data.object.assistant.rule.SilenceNotificationsRule;
import com.galteria.data.object.context.PersonalAssistantContext;
import com.galteria.olios.model.record.DatabaseRecord;
import com.galteria.olios.model.record.DatabaseRecordMixins;
import com.galteria.util.ALog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@SuppressWarnings("unused")
public class ActiveRemindMeLater implements DatabaseRecord
{
    // region Table and Column Definitions
    public static final String TABLE_NAME = "active_remind_me_later";
    /**
     * The notification id is the key column: save, delete and indexColumn all match rows on it.
     */
    public static final String NOTIFICATION_ID = "notification_id";
    public static final String CONTEXT_CONTAINER_LIST = "context_container_list";
    public static final String NOTIFICATION_CATEGORY = "notification_category";
    public static final String RULE_ID = "rule_id";
    
    private String mNotificationId;
    private List<ContextContainer> mContextContainers;
    private NotificationFilters.Category mNotificationCategory;
    private String mRuleId;

    /**
     * The order of the fields in this list sets the order of the columns in the projection built
     * from it. It is filled once in the static block and shared by all instances.
     */
    private static final List<RecordField> recordFields = new LinkedList<>();
    private static String [] columnProjection;
    /**
     * Assigned in the static block and used to build the table URI and to create empty instances
     * when rows are read back.
     */
    private static DatabaseRecordFactory databaseRecordFactory;
    // endregion

    // region RecordFields
    static
    {
        recordFields.add(new RecordField<ActiveRemindMeLater>()
        {
            @Override
            public String columnName()
            {
                return NOTIFICATION_ID;
            }

            @Override
            public String createType()
            {
                return "TEXT";
            }

            @Override
            public void assignFromCursor(ActiveRemindMeLater object, Cursor cursor)
            {
                // The column is looked up by name, so it must be in the cursor's projection;
                // queries made through columnProjection always include it.
                object.setNotificationId(cursor.getString(cursor.getColumnIndex(columnName())));
            }

            @Override
            public void writeToContentValues(ActiveRemindMeLater object, ContentValues values)
            {
                values.put(columnName(), object.getNotificationId());
            }
        });

        recordFields.add(new RecordField<ActiveRemindMeLater>()
        {
            @Override
            public String columnName()
            {
                return CONTEXT_CONTAINER_LIST;
            }

            @Override
            public String createType()
            {
                return "BLOB";
            }

            @Override
            public void assignFromCursor(ActiveRemindMeLater object, Cursor cursor)
            {
                // A NULL blob leaves the container list as it was, which is null on a freshly made
                // instance.
                byte [] decodeValue = cursor.getBlob(cursor.getColumnIndex(columnName()));
                if (decodeValue != null)
                {
                    // The decoded object is cast to a list without a check. The blob must
                    // therefore have been written by the matching encode call below.
                    object.setContextContainers((List<ContextContainer>) Utilities.decode(decodeValue));
                }
            }

            @Override
            public void writeToContentValues(ActiveRemindMeLater object, ContentValues values)
            {
                if (object.getContextContainers() != null)
                {
                    // The list is written with Java serialization, so every ContextContainer in it
                    // must be serializable or encoding fails.
                    values.put(columnName(), Utilities.encodeWithSerialization(object.getContextContainers()));
                }
                else
                {
                    // The null is put explicitly so that an update sets the column to NULL rather
                    // than leaving an older blob in place. With ContentValues, a key that is left
                    // out is not changed.
                    values.put(columnName(), (byte[]) null);
                }
            }
        });

        recordFields.add(new RecordField<ActiveRemindMeLater>()
        {
            @Override
            public String columnName()
            {
                return NOTIFICATION_CATEGORY;
            }

            @Override
            public String createType()
            {
                return "INTEGER";
            }

            @Override
            public void assignFromCursor(ActiveRemindMeLater object, Cursor cursor)
            {
                // The category is stored as its ANCS integer and turned back into the enum through
                // fromANCSValue, so both directions must use the same numbering.
                Integer notificationCategory = cursor.getInt(cursor.getColumnIndex(columnName()));
                if (notificationCategory != null)
                {
                    object.setNotificationCategory(NotificationFilters.fromANCSValue(notificationCategory));
                }
                else
                {
                    object.setNotificationCategory(NotificationFilters.Category.NONE);
                }
            }

            @Override
            public void writeToContentValues(ActiveRemindMeLater object, ContentValues values)
            {
                // The category is read without a null check, so it must be set before the record
                // is saved.
                values.put(columnName(), object.getNotificationCategory().ANCSValue);
            }
        });

        // Unlike the three fields above, this one receives the column index from its caller
        // instead of looking it up by name.
        recordFields.add(new RecordFieldSet<ActiveRemindMeLater>()
        {
            @Override
            public void assignFromCursorColumn(ActiveRemindMeLater object, Cursor cursor, int columnIndex)
            {
                object.setRuleId(cursor.getString(columnIndex));
            }

            @Override
            public String columnName()
            {
                return RULE_ID;
            }

            @Override
            public String createType()
            {
                return "TEXT";
            }

            @Override
            public void writeToContentValues(ActiveRemindMeLater object, ContentValues contentValues)
            {
                contentValues.put(columnName(), object.getRuleId());
            }
        });


        // Must run after every field has been added, since the projection is built from the list
        // as it stands at this point.
        columnProjection = DatabaseRecordMixins.columnProjectionFromRecordFields(recordFields);

        databaseRecordFactory = new DatabaseRecordFactory()
        {
            @Override
            public DatabaseRecord getRecordInstance()
            {
                return new ActiveRemindMeLater();
            }
        };
    }
    // endregion

    public ActiveRemindMeLater()
    {

    }

    public ActiveRemindMeLater(String notificationId, List<ContextContainer> contextContainer, NotificationFilters.Category notificationCategory, String ruleId)
    {
        mNotificationId = notificationId;
        mContextContainers = contextContainer;
        mNotificationCategory = notificationCategory;
        mRuleId = ruleId;
    }

    // region Getters and Setters

    public String getNotificationId()
    {
        return mNotificationId;
    }

    public void setNotificationId(String notificationId)
    {
        mNotificationId = notificationId;
    }

    public List<ContextContainer> getContextContainers()
    {
        return mContextContainers;
    }


    public void setContextContainers(List<ContextContainer> contextContainers)
    {
        mContextContainers = contextContainers;
    }

    public NotificationFilters.Category getNotificationCategory()
    {
        return mNotificationCategory;
    }

    public void setNotificationCategory(NotificationFilters.Category notificationCategory)
    {
        mNotificationCategory = notificationCategory;
    }

    public String getRuleId()
    {
        return mRuleId;
    }

    public void setRuleId(String ruleId)
    {
        mRuleId = ruleId;
    }
    // endregion

    @Override
    public String tableName()
    {
        return TABLE_NAME;
    }

    @Override
    public Uri tableUri()
    {
        return DatabaseRecordMixins.baseUriForTable(databaseRecordFactory);
    }

    @Override
    public Cursor handleCustomUriQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return null;
    }

    @Override
    public String[] columnProjection()
    {
        return columnProjection;
    }

    @Override
    public String defaultOrderBy()
    {
        return null;
    }

    @Override
    public String indexColumn()
    {
        return NOTIFICATION_ID;
    }

    @Override
    public DatabaseRecordFactory factory()
    {
        return databaseRecordFactory;
    }

    @Override
    public List<RecordField> recordFields()
    {
        return recordFields;
    }

    public static DatabaseRecordFactory staticFactory()
    {
        return databaseRecordFactory;
    }

    public static String [] staticColumnProjection()
    {
        return columnProjection;
    }

    /**
     * Reads every row in the table, with no selection and no ordering. The cursor is closed in the
     * finally block even if mapping the rows throws. A null result from the mapper becomes an
     * empty list, so callers can iterate without checking.
     */
    public static List<ActiveRemindMeLater> activeRemindMeLaters(ContentResolver contentResolver)
    {
        Uri uri = DatabaseRecordMixins.baseUriForTable(databaseRecordFactory);
        Cursor cursor = contentResolver.query(uri, columnProjection, null, null, null);
        List<ActiveRemindMeLater> records;
        try
        {
            records = DatabaseRecordMixins.recordsFromCursor(cursor, databaseRecordFactory);
        }
        finally
        {
            cursor.close();
        }

        if (records == null)
        {
            records = new ArrayList<>();
        }

        return records;
    }

    /**
     * Saves as an upsert keyed on the notification id: it tries an update first and inserts only
     * when no row matched. For example, saving a record with id "42" twice gives one insert and
     * then one update of that same row.
     */
    public void save(ContentResolver contentResolver)
    {
        ContentValues values = DatabaseRecordMixins.valuesForRecord(this);
        Uri uri = DatabaseRecordMixins.baseUriForTable(databaseRecordFactory);

        String selection = NOTIFICATION_ID + " = ?";
        // String.valueOf turns a null id into the text "null". Such a record therefore matches
        // only a row whose id is that text, and otherwise it is inserted.
        int rowsUpdated = contentResolver.update(uri, values, selection, new String[]{String.valueOf(getNotificationId())});
        if (rowsUpdated == 0)
        {
            contentResolver.insert(uri, values);
        }
        else if (rowsUpdated > 1)
        {
            // When this throws, the update has already been applied to every matching row.
            String errorMessage = "Attempting to save ActiveRemindeMeLater and there is more than one row in the table.";
            ALog.e(errorMessage);
            throw new RuntimeException(errorMessage);
        }
    }

    /**
     *
     * @param personalAssistantContexts - These are the currently active assistant contexts
     * @return True if the context on an ActiveRemindMeLater object matches the context passed in otherwise false.
     */
    public boolean isActivatedForContexts(List<PersonalAssistantContext> personalAssistantContexts)
    {
        // Returns true as soon as any stored container matches any current context, and false when
        // the container list is null or either list is empty. A pair matches when both names and
        // both values are non-null and equal ignoring case. For example, the container
        // ("location", "Home") matches a context named "LOCATION" with the value "home". When
        // containers exist, the argument must not be null.
        boolean isActivated = false;

        List<ContextContainer> activeRemindMeLaterContextContainers = getContextContainers();

        if (activeRemindMeLaterContextContainers != null)
        {
            for (ContextContainer contextContainer : activeRemindMeLaterContextContainers)
            {
                for (PersonalAssistantContext personalAssistantContext : personalAssistantContexts)
                {
                    boolean contextNamesAreNotNull    = Objects.nonNull(contextContainer.name)  && Objects.nonNull(personalAssistantContext.getContextName());
                    boolean contextValuesAreNotNull   = Objects.nonNull(contextContainer.value) && Objects.nonNull(personalAssistantContext.getContextValue());
                    boolean contextNamesEqualIgnoring = contextNamesAreNotNull && contextValuesAreNotNull && contextContainer.name.equalsIgnoreCase(personalAssistantContext.getContextName());
                    boolean contextValuesEqualIgnoring = contextNamesEqualIgnoring && contextContainer.value.equalsIgnoreCase(personalAssistantContext.getContextValue());
                    if (contextNamesAreNotNull && contextValuesAreNotNull && contextNamesEqualIgnoring && contextValuesEqualIgnoring)
                    {
                        isActivated = true;
                        break;
                    }
                }

                // Exits the outer loop too once a match is found, since a single match decides the
                // result.
                if (isActivated)
                {
                    break;
                }
            }
        }

        return isActivated;
    }

    /**
     * True only when the stored rule id equals the rule's object id and the rule is disabled,
     * inactive or marked deleted. A rule that is enabled, active and not deleted gives false even
     * when the ids are the same. Two null ids count as equal.
     */
    public boolean isActivatedForRule(Rule rule)
    {
        return (!rule.isEnabled() || !rule.isActive() || rule.isDeletedKey()) && Objects.equals(mRuleId,rule.getObjectId());
    }

    /**
     * The result depends only on the rule passed in and not on this record.
     */
    public boolean isEnabled(SilenceNotificationsRule rule)
    {
        return rule.isEnabled();
    }

    /**
     * Static, so a row can be removed knowing only its notification id. Any exception from the
     * delete is logged and swallowed, so the caller cannot tell whether a row was removed.
     */
    public static void delete(ContentResolver cr, String notificationId)
    {
        ALog.v("Removing ActivatedRemindMeLater for notification id: %s", notificationId);
        try
        {
            cr.delete(DatabaseRecordMixins.baseUriForTable(ActiveRemindMeLater.staticFactory()), NOTIFICATION_ID + " = ?", new String[]{notificationId});
        }
        catch (Exception e)
        {
            ALog.e("Activated RemindMeLater: %s could not be deleted.", notificationId);
        }
    }

    /**
     * Equality and the hash use the notification id, the container list and the category, but not
     * the rule id. Two records that differ only in rule id are therefore equal.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ActiveRemindMeLater that = (ActiveRemindMeLater) o;

        return new EqualsBuilder()
                .append(mNotificationId,         that.mNotificationId)
                .append(mContextContainers,      that.mContextContainers)
                .append(mNotificationCategory,   that.mNotificationCategory)
                .isEquals();
    }

    @Override
    public int hashCode()
    {
        return new HashCodeBuilder(17, 37)
                .append(mNotificationId)
                .append(mContextContainers)
                .append(mNotificationCategory)
                .toHashCode();
    }
}
