/*
 * Maps Restaurant objects to and from rows of restaurant_table in a Room-backed SQLite database.
 * The constructor prepares an insert adapter and a shared delete statement. Each write runs in its
 * own transaction, which commits only after setTransactionSuccessful is reached. Each read takes a
 * pooled query, finds all 40 columns by name, converts every cell and builds a Restaurant with its
 * 40-argument constructor. Booleans are stored as 1 or 0, nullable fields map to SQL NULL both
 * ways, and one Converters instance turns the calendar list into text on write and back on read.
 */
package com.selnonex.piada.data.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selnonex.piada.data.Converters;
import com.selnonex.piada.data.models.Restaurant;
import com.selnonex.piada.data.models.RestaurantCalendar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The suppressed unchecked and deprecation warnings apply to the whole class body. They only
 * silence compile-time diagnostics and do not change how any statement, transaction or query
 * behaves at run time.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class RestaurantDao_Impl implements RestaurantDao {
  // The one database that every statement, transaction and query in this class goes through. Its
  // transaction state makes insertLocation, insertAll and deleteAll atomic, and its query pool
  // supplies the RoomSQLiteQuery objects the three read methods acquire and release.
  private final RoomDatabase __db;

  // Holds the SQL text and the per-field binding for one Restaurant. insertLocation and insertAll
  // both write through it, so the column order in its query and the numeric indices in its bind
  // method must stay in step for every row written.
  private final EntityInsertionAdapter<Restaurant> __insertionAdapterOfRestaurant;

  // A single converter instance shared by the write path, which calls fromCalendar in bind, and by
  // all three reads, which call toCalenda. The text that lands in the calendar column is therefore
  // produced and parsed by the same pair of methods.
  private final Converters __converters = new Converters();

  // A reusable compiled DELETE statement. Callers must acquire it before use and release it
  // afterwards. deleteAll does the release in its finally block, so a delete that throws still
  // hands the statement back for the next call.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Needs the database that owns restaurant_table. Nothing is executed here: the constructor only
  // creates the two statement holders, and their SQL is compiled when the insert or delete methods
  // first use them.
  public RestaurantDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Anonymous subclass that supplies only the SQL text and how each Restaurant field is bound.
    // The adapter takes care of compiling, executing and reusing the statement, whether it is
    // given one object or a whole list.
    this.__insertionAdapterOfRestaurant = new EntityInsertionAdapter<Restaurant>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE makes a new row that collides with an existing one on a uniqueness
        // constraint of the table replace the old row instead of failing. Saving the same
        // restaurant twice therefore overwrites every column. The 40 column names match the 40
        // placeholders by position, and each bind index below follows this order: 1 is id, 31 is
        // calendar and 40 is utcoffset.
        return "INSERT OR REPLACE INTO `restaurant_table` (`id`,`alert_enable`,`alert_content`,`global_alert`,`name`,`extref`,`latitude`,`longitude`,`milesaway`,`milesfromloc`,`streetaddress`,`city`,`state`,`zip`,`phone`,`curbside`,`supportsdrivethru`,`pickup_window_enabled`,`supportsdispatch`,`dispatch_enabled`,`supportscurbside`,`grab_and_go_enabled`,`supportsdinein`,`dine_in_enabled`,`minimumdispatchprice`,`minimumpickupprice`,`supportscardtypes`,`unit`,`isfavorited`,`oloid`,`calendar`,`order_buffer_time`,`disabled`,`isavailable`,`temporarily_closed`,`curbside_enabled`,`curbside_instructions`,`advanceorderdays`,`telephone`,`utcoffset`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Restaurant value) {
        // id is handled like any other nullable text here: when it is absent the row is written
        // with NULL in the id column, and this class does not reject such a restaurant.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        // alert_enable is a three-state flag. Null binds NULL, true binds 1 and false binds 0. The
        // intermediate Integer keeps the null case apart from false, so a read can later return
        // null rather than collapsing an unknown value into false.
        final Integer _tmp;
        if (value.getAlert_enable() == null) {
          _tmp = null;
        } else {
          _tmp = value.getAlert_enable() ? 1 : 0;
        }
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _tmp);
        }
        // The text columns follow one pattern: check the getter for null, then bind the value as
        // it is. This class does no trimming, no length check and no formatting, so what the
        // getter returns is exactly what the reads get back.
        if (value.getAlert_content() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getAlert_content());
        }
        if (value.getGlobal_alert() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getGlobal_alert());
        }
        if (value.getName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getName());
        }
        if (value.getExtref() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getExtref());
        }
        // Latitude and longitude are bound without a null branch, so every inserted row carries a
        // number in both columns. The reads match this and call getDouble with no NULL check.
        stmt.bindDouble(7, value.getLatitude());
        stmt.bindDouble(8, value.getLongitude());
        // milesaway is bound through bindDouble, and the reads narrow it back with getFloat. A
        // value such as 2.5 survives the round trip exactly, while a value with more precision
        // than a float holds comes back rounded to float precision.
        if (value.getMilesaway() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindDouble(9, value.getMilesaway());
        }
        if (value.getMilesfromloc() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindDouble(10, value.getMilesfromloc());
        }
        if (value.getStreetaddress() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getStreetaddress());
        }
        if (value.getCity() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getCity());
        }
        if (value.getState() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getState());
        }
        if (value.getZip() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getZip());
        }
        if (value.getPhone() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getPhone());
        }
        // The nine flags from curbside to dine_in_enabled, at indices 16 to 24, have no null
        // branch and are always stored as 1 or 0. This differs from alert_enable and isfavorited,
        // which can be stored as NULL.
        final int _tmp_1;
        _tmp_1 = value.getCurbside() ? 1 : 0;
        stmt.bindLong(16, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.getSupportsdrivethru() ? 1 : 0;
        stmt.bindLong(17, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.getPickup_window_enabled() ? 1 : 0;
        stmt.bindLong(18, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.getSupportsdispatch() ? 1 : 0;
        stmt.bindLong(19, _tmp_4);
        final int _tmp_5;
        _tmp_5 = value.getDispatch_enabled() ? 1 : 0;
        stmt.bindLong(20, _tmp_5);
        final int _tmp_6;
        _tmp_6 = value.getSupportscurbside() ? 1 : 0;
        stmt.bindLong(21, _tmp_6);
        final int _tmp_7;
        _tmp_7 = value.getGrab_and_go_enabled() ? 1 : 0;
        stmt.bindLong(22, _tmp_7);
        final int _tmp_8;
        _tmp_8 = value.getSupportsdinein() ? 1 : 0;
        stmt.bindLong(23, _tmp_8);
        final int _tmp_9;
        _tmp_9 = value.getDine_in_enabled() ? 1 : 0;
        stmt.bindLong(24, _tmp_9);
        // Either minimum price may be absent and then binds NULL. A present price such as 10.0 is
        // bound as a double and read back later as a Float through getFloat, so the same widening
        // and narrowing as for milesaway applies.
        if (value.getMinimumdispatchprice() == null) {
          stmt.bindNull(25);
        } else {
          stmt.bindDouble(25, value.getMinimumdispatchprice());
        }
        if (value.getMinimumpickupprice() == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindDouble(26, value.getMinimumpickupprice());
        }
        // supportscardtypes is stored as one text value exactly as the getter returns it. This
        // class neither splits nor parses it, and the reads hand the same string back unchanged.
        if (value.getSupportscardtypes() == null) {
          stmt.bindNull(27);
        } else {
          stmt.bindString(27, value.getSupportscardtypes());
        }
        // unit is a nullable whole number that is widened to long for binding. The reads narrow it
        // back with getInt and box it, so a NULL column reaches the Restaurant as null rather than
        // 0.
        if (value.getUnit() == null) {
          stmt.bindNull(28);
        } else {
          stmt.bindLong(28, value.getUnit());
        }
        // isfavorited uses the same three-state encoding as alert_enable. A null value is stored
        // as NULL rather than 0, so the reads return null for it and not false.
        final Integer _tmp_10;
        if (value.getIsfavorited() == null) {
          _tmp_10 = null;
        } else {
          _tmp_10 = value.getIsfavorited() ? 1 : 0;
        }
        if (_tmp_10 == null) {
          stmt.bindNull(29);
        } else {
          stmt.bindLong(29, _tmp_10);
        }
        if (value.getOloid() == null) {
          stmt.bindNull(30);
        } else {
          stmt.bindString(30, value.getOloid());
        }
        // fromCalendar turns the calendar list into a single string before binding, and a null
        // result from the converter binds NULL. The reads hand this text to toCalenda on the same
        // Converters instance, so the two methods must agree on the format or every stored
        // calendar becomes unreadable.
        final String _tmp_11;
        _tmp_11 = __converters.fromCalendar(value.getCalendar());
        if (_tmp_11 == null) {
          stmt.bindNull(31);
        } else {
          stmt.bindString(31, _tmp_11);
        }
        // order_buffer_time, and advanceorderdays at index 38, are bound with no null branch. Both
        // are therefore always written as integers, and the reads call getInt on them without a
        // NULL check.
        stmt.bindLong(32, value.getOrder_buffer_time());
        // disabled, isavailable, temporarily_closed and curbside_enabled, at indices 33 to 36, are
        // non-null flags written as 1 or 0, in the same way as the block at indices 16 to 24.
        final int _tmp_12;
        _tmp_12 = value.getDisabled() ? 1 : 0;
        stmt.bindLong(33, _tmp_12);
        final int _tmp_13;
        _tmp_13 = value.getIsavailable() ? 1 : 0;
        stmt.bindLong(34, _tmp_13);
        final int _tmp_14;
        _tmp_14 = value.getTemporarily_closed() ? 1 : 0;
        stmt.bindLong(35, _tmp_14);
        final int _tmp_15;
        _tmp_15 = value.getCurbside_enabled() ? 1 : 0;
        stmt.bindLong(36, _tmp_15);
        // curbside_instructions is free text, separate from the curbside flags. It may be NULL
        // independently of whether curbside is enabled, because nothing here ties the two
        // together.
        if (value.getCurbside_instructions() == null) {
          stmt.bindNull(37);
        } else {
          stmt.bindString(37, value.getCurbside_instructions());
        }
        stmt.bindLong(38, value.getAdvanceorderdays());
        // telephone at index 39 is a separate column from phone at index 15. Each is checked and
        // bound on its own, so either or both can be NULL in the same row.
        if (value.getTelephone() == null) {
          stmt.bindNull(39);
        } else {
          stmt.bindString(39, value.getTelephone());
        }
        // utcoffset is the last parameter. Index 40 must remain the final one because the query
        // lists exactly 40 placeholders. Adding a column means extending both the column list and
        // this numbering, plus the three read methods.
        if (value.getUtcoffset() == null) {
          stmt.bindNull(40);
        } else {
          stmt.bindLong(40, value.getUtcoffset());
        }
      }
    };
    // The delete statement has no parameters, so one compiled instance can serve every deleteAll
    // call. The holder hands out its cached copy when it is free and builds another one if a
    // second caller holds it at the same moment.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // With no WHERE clause the statement removes every row of restaurant_table. Running it on
        // an already empty table is not an error; it simply affects zero rows.
        final String _query = "DELETE FROM restaurant_table";
        return _query;
      }
    };
  }

  @Override
  public void insertLocation(final Restaurant restaurant) {
    // Room's guard that throws an IllegalStateException when the calling thread is inside a
    // suspending transaction, because this blocking call must not run there. It comes before
    // beginTransaction so nothing is started when the check fails.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfRestaurant.insert(restaurant);
      // Marks the work for commit. It must be the last statement in the try block, so that an
      // exception from the insert skips it and endTransaction rolls back instead of committing.
      __db.setTransactionSuccessful();
    } finally {
      // Runs on every path, committing when the success flag was set and rolling back otherwise.
      // Without it the transaction would stay open on the connection and block later writers.
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<Restaurant> restaurants) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfRestaurant.insert(restaurants);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // acquire may return the cached compiled statement or a new one if another caller is using the
    // cached copy; the matching release in finally is what makes the cached copy available again.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of rows removed, but this method discards it, so
      // callers cannot tell from the result whether the table held 0 or 500 rows.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<Restaurant> getAll() {
    final String _sql = "SELECT * FROM restaurant_table";
    // Takes a query object from Room's shared pool, declaring zero bind arguments. The release in
    // the finally block returns it to the pool, so an exception thrown while mapping rows does not
    // leak it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The false flag tells DBUtil not to copy the cursor into memory, and null means there is no
    // cancellation signal. Rows are therefore read straight from the live cursor, which is why it
    // must be closed in finally.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are located by name rather than position, because SELECT * returns them in the
      // table's own order, which need not match the insert list. getColumnIndexOrThrow throws if
      // any name is missing, so the table definition and this list must agree.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAlertEnable = CursorUtil.getColumnIndexOrThrow(_cursor, "alert_enable");
      final int _cursorIndexOfAlertContent = CursorUtil.getColumnIndexOrThrow(_cursor, "alert_content");
      final int _cursorIndexOfGlobalAlert = CursorUtil.getColumnIndexOrThrow(_cursor, "global_alert");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfExtref = CursorUtil.getColumnIndexOrThrow(_cursor, "extref");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfMilesaway = CursorUtil.getColumnIndexOrThrow(_cursor, "milesaway");
      final int _cursorIndexOfMilesfromloc = CursorUtil.getColumnIndexOrThrow(_cursor, "milesfromloc");
      final int _cursorIndexOfStreetaddress = CursorUtil.getColumnIndexOrThrow(_cursor, "streetaddress");
      final int _cursorIndexOfCity = CursorUtil.getColumnIndexOrThrow(_cursor, "city");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfZip = CursorUtil.getColumnIndexOrThrow(_cursor, "zip");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfCurbside = CursorUtil.getColumnIndexOrThrow(_cursor, "curbside");
      final int _cursorIndexOfSupportsdrivethru = CursorUtil.getColumnIndexOrThrow(_cursor, "supportsdrivethru");
      final int _cursorIndexOfPickupWindowEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "pickup_window_enabled");
      final int _cursorIndexOfSupportsdispatch = CursorUtil.getColumnIndexOrThrow(_cursor, "supportsdispatch");
      final int _cursorIndexOfDispatchEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "dispatch_enabled");
      final int _cursorIndexOfSupportscurbside = CursorUtil.getColumnIndexOrThrow(_cursor, "supportscurbside");
      final int _cursorIndexOfGrabAndGoEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "grab_and_go_enabled");
      final int _cursorIndexOfSupportsdinein = CursorUtil.getColumnIndexOrThrow(_cursor, "supportsdinein");
      final int _cursorIndexOfDineInEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "dine_in_enabled");
      final int _cursorIndexOfMinimumdispatchprice = CursorUtil.getColumnIndexOrThrow(_cursor, "minimumdispatchprice");
      final int _cursorIndexOfMinimumpickupprice = CursorUtil.getColumnIndexOrThrow(_cursor, "minimumpickupprice");
      final int _cursorIndexOfSupportscardtypes = CursorUtil.getColumnIndexOrThrow(_cursor, "supportscardtypes");
      final int _cursorIndexOfUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "unit");
      final int _cursorIndexOfIsfavorited = CursorUtil.getColumnIndexOrThrow(_cursor, "isfavorited");
      final int _cursorIndexOfOloid = CursorUtil.getColumnIndexOrThrow(_cursor, "oloid");
      final int _cursorIndexOfCalendar = CursorUtil.getColumnIndexOrThrow(_cursor, "calendar");
      final int _cursorIndexOfOrderBufferTime = CursorUtil.getColumnIndexOrThrow(_cursor, "order_buffer_time");
      final int _cursorIndexOfDisabled = CursorUtil.getColumnIndexOrThrow(_cursor, "disabled");
      final int _cursorIndexOfIsavailable = CursorUtil.getColumnIndexOrThrow(_cursor, "isavailable");
      final int _cursorIndexOfTemporarilyClosed = CursorUtil.getColumnIndexOrThrow(_cursor, "temporarily_closed");
      final int _cursorIndexOfCurbsideEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "curbside_enabled");
      final int _cursorIndexOfCurbsideInstructions = CursorUtil.getColumnIndexOrThrow(_cursor, "curbside_instructions");
      final int _cursorIndexOfAdvanceorderdays = CursorUtil.getColumnIndexOrThrow(_cursor, "advanceorderdays");
      final int _cursorIndexOfTelephone = CursorUtil.getColumnIndexOrThrow(_cursor, "telephone");
      final int _cursorIndexOfUtcoffset = CursorUtil.getColumnIndexOrThrow(_cursor, "utcoffset");
      // Sizing the list with getCount avoids regrowth while rows are added; for 250 rows the list
      // reserves room for exactly 250 entries before the loop begins.
      final List<Restaurant> _result = new ArrayList<Restaurant>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits each row exactly once and
      // returns false after the last. With zero rows the body never runs and the empty list is
      // returned.
      while (_cursor.moveToNext()) {
        final Restaurant _item;
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        // A nullable integer column becomes a three-state Boolean. NULL gives null and 0 gives
        // false. Any other value gives true, so a stored 2, which bind never writes but another
        // writer could, would also read as true.
        final Boolean _tmpAlert_enable;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfAlertEnable)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfAlertEnable);
        }
        if (_tmp == null) {
          _tmpAlert_enable = null;
        } else {
          _tmpAlert_enable = _tmp != 0;
        }
        final String _tmpAlert_content;
        if (_cursor.isNull(_cursorIndexOfAlertContent)) {
          _tmpAlert_content = null;
        } else {
          _tmpAlert_content = _cursor.getString(_cursorIndexOfAlertContent);
        }
        final String _tmpGlobal_alert;
        if (_cursor.isNull(_cursorIndexOfGlobalAlert)) {
          _tmpGlobal_alert = null;
        } else {
          _tmpGlobal_alert = _cursor.getString(_cursorIndexOfGlobalAlert);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpExtref;
        if (_cursor.isNull(_cursorIndexOfExtref)) {
          _tmpExtref = null;
        } else {
          _tmpExtref = _cursor.getString(_cursorIndexOfExtref);
        }
        // Latitude and longitude are read with no NULL check, matching the write side, which
        // always binds a number for both.
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        // The REAL column is narrowed to a boxed Float. NULL is tested first so the Restaurant can
        // receive null instead of a default number.
        final Float _tmpMilesaway;
        if (_cursor.isNull(_cursorIndexOfMilesaway)) {
          _tmpMilesaway = null;
        } else {
          _tmpMilesaway = _cursor.getFloat(_cursorIndexOfMilesaway);
        }
        final Float _tmpMilesfromloc;
        if (_cursor.isNull(_cursorIndexOfMilesfromloc)) {
          _tmpMilesfromloc = null;
        } else {
          _tmpMilesfromloc = _cursor.getFloat(_cursorIndexOfMilesfromloc);
        }
        final String _tmpStreetaddress;
        if (_cursor.isNull(_cursorIndexOfStreetaddress)) {
          _tmpStreetaddress = null;
        } else {
          _tmpStreetaddress = _cursor.getString(_cursorIndexOfStreetaddress);
        }
        final String _tmpCity;
        if (_cursor.isNull(_cursorIndexOfCity)) {
          _tmpCity = null;
        } else {
          _tmpCity = _cursor.getString(_cursorIndexOfCity);
        }
        final String _tmpState;
        if (_cursor.isNull(_cursorIndexOfState)) {
          _tmpState = null;
        } else {
          _tmpState = _cursor.getString(_cursorIndexOfState);
        }
        final String _tmpZip;
        if (_cursor.isNull(_cursorIndexOfZip)) {
          _tmpZip = null;
        } else {
          _tmpZip = _cursor.getString(_cursorIndexOfZip);
        }
        final String _tmpPhone;
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        // The nine non-null flags are decoded as value != 0 with no NULL check, mirroring bind,
        // which always stores 1 or 0 for these columns.
        final boolean _tmpCurbside;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfCurbside);
        _tmpCurbside = _tmp_1 != 0;
        final boolean _tmpSupportsdrivethru;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfSupportsdrivethru);
        _tmpSupportsdrivethru = _tmp_2 != 0;
        final boolean _tmpPickup_window_enabled;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfPickupWindowEnabled);
        _tmpPickup_window_enabled = _tmp_3 != 0;
        final boolean _tmpSupportsdispatch;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfSupportsdispatch);
        _tmpSupportsdispatch = _tmp_4 != 0;
        final boolean _tmpDispatch_enabled;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfDispatchEnabled);
        _tmpDispatch_enabled = _tmp_5 != 0;
        final boolean _tmpSupportscurbside;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfSupportscurbside);
        _tmpSupportscurbside = _tmp_6 != 0;
        final boolean _tmpGrab_and_go_enabled;
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfGrabAndGoEnabled);
        _tmpGrab_and_go_enabled = _tmp_7 != 0;
        final boolean _tmpSupportsdinein;
        final int _tmp_8;
        _tmp_8 = _cursor.getInt(_cursorIndexOfSupportsdinein);
        _tmpSupportsdinein = _tmp_8 != 0;
        final boolean _tmpDine_in_enabled;
        final int _tmp_9;
        _tmp_9 = _cursor.getInt(_cursorIndexOfDineInEnabled);
        _tmpDine_in_enabled = _tmp_9 != 0;
        final Float _tmpMinimumdispatchprice;
        if (_cursor.isNull(_cursorIndexOfMinimumdispatchprice)) {
          _tmpMinimumdispatchprice = null;
        } else {
          _tmpMinimumdispatchprice = _cursor.getFloat(_cursorIndexOfMinimumdispatchprice);
        }
        final Float _tmpMinimumpickupprice;
        if (_cursor.isNull(_cursorIndexOfMinimumpickupprice)) {
          _tmpMinimumpickupprice = null;
        } else {
          _tmpMinimumpickupprice = _cursor.getFloat(_cursorIndexOfMinimumpickupprice);
        }
        final String _tmpSupportscardtypes;
        if (_cursor.isNull(_cursorIndexOfSupportscardtypes)) {
          _tmpSupportscardtypes = null;
        } else {
          _tmpSupportscardtypes = _cursor.getString(_cursorIndexOfSupportscardtypes);
        }
        // unit is boxed, so a NULL column reaches the Restaurant as null rather than 0, which
        // keeps an absent value distinct from zero.
        final Integer _tmpUnit;
        if (_cursor.isNull(_cursorIndexOfUnit)) {
          _tmpUnit = null;
        } else {
          _tmpUnit = _cursor.getInt(_cursorIndexOfUnit);
        }
        final Boolean _tmpIsfavorited;
        final Integer _tmp_10;
        if (_cursor.isNull(_cursorIndexOfIsfavorited)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getInt(_cursorIndexOfIsfavorited);
        }
        if (_tmp_10 == null) {
          _tmpIsfavorited = null;
        } else {
          _tmpIsfavorited = _tmp_10 != 0;
        }
        final String _tmpOloid;
        if (_cursor.isNull(_cursorIndexOfOloid)) {
          _tmpOloid = null;
        } else {
          _tmpOloid = _cursor.getString(_cursorIndexOfOloid);
        }
        // The calendar text, or null when the column is NULL, is passed straight to toCalenda.
        // That converter alone decides what list comes back, including for a null input.
        final List<RestaurantCalendar> _tmpCalendar;
        final String _tmp_11;
        if (_cursor.isNull(_cursorIndexOfCalendar)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getString(_cursorIndexOfCalendar);
        }
        _tmpCalendar = __converters.toCalenda(_tmp_11);
        final int _tmpOrder_buffer_time;
        // order_buffer_time is read as a plain int with no NULL check, consistent with bind
        // writing it on every insert.
        _tmpOrder_buffer_time = _cursor.getInt(_cursorIndexOfOrderBufferTime);
        final boolean _tmpDisabled;
        final int _tmp_12;
        _tmp_12 = _cursor.getInt(_cursorIndexOfDisabled);
        _tmpDisabled = _tmp_12 != 0;
        final boolean _tmpIsavailable;
        final int _tmp_13;
        _tmp_13 = _cursor.getInt(_cursorIndexOfIsavailable);
        _tmpIsavailable = _tmp_13 != 0;
        final boolean _tmpTemporarily_closed;
        final int _tmp_14;
        _tmp_14 = _cursor.getInt(_cursorIndexOfTemporarilyClosed);
        _tmpTemporarily_closed = _tmp_14 != 0;
        final boolean _tmpCurbside_enabled;
        final int _tmp_15;
        _tmp_15 = _cursor.getInt(_cursorIndexOfCurbsideEnabled);
        _tmpCurbside_enabled = _tmp_15 != 0;
        final String _tmpCurbside_instructions;
        if (_cursor.isNull(_cursorIndexOfCurbsideInstructions)) {
          _tmpCurbside_instructions = null;
        } else {
          _tmpCurbside_instructions = _cursor.getString(_cursorIndexOfCurbsideInstructions);
        }
        // advanceorderdays is likewise read as a plain int, matching its unconditional bind at
        // index 38.
        final int _tmpAdvanceorderdays;
        _tmpAdvanceorderdays = _cursor.getInt(_cursorIndexOfAdvanceorderdays);
        final String _tmpTelephone;
        if (_cursor.isNull(_cursorIndexOfTelephone)) {
          _tmpTelephone = null;
        } else {
          _tmpTelephone = _cursor.getString(_cursorIndexOfTelephone);
        }
        final Integer _tmpUtcoffset;
        if (_cursor.isNull(_cursorIndexOfUtcoffset)) {
          _tmpUtcoffset = null;
        } else {
          _tmpUtcoffset = _cursor.getInt(_cursorIndexOfUtcoffset);
        }
        // The arguments follow the same 40-position order as the INSERT column list. The
        // constructor is positional, so swapping two arguments of the same type, such as two
        // String fields, would still compile but would silently swap the data.
        _item = new Restaurant(_tmpId,_tmpAlert_enable,_tmpAlert_content,_tmpGlobal_alert,_tmpName,_tmpExtref,_tmpLatitude,_tmpLongitude,_tmpMilesaway,_tmpMilesfromloc,_tmpStreetaddress,_tmpCity,_tmpState,_tmpZip,_tmpPhone,_tmpCurbside,_tmpSupportsdrivethru,_tmpPickup_window_enabled,_tmpSupportsdispatch,_tmpDispatch_enabled,_tmpSupportscurbside,_tmpGrab_and_go_enabled,_tmpSupportsdinein,_tmpDine_in_enabled,_tmpMinimumdispatchprice,_tmpMinimumpickupprice,_tmpSupportscardtypes,_tmpUnit,_tmpIsfavorited,_tmpOloid,_tmpCalendar,_tmpOrder_buffer_time,_tmpDisabled,_tmpIsavailable,_tmpTemporarily_closed,_tmpCurbside_enabled,_tmpCurbside_instructions,_tmpAdvanceorderdays,_tmpTelephone,_tmpUtcoffset);
        _result.add(_item);
      }
      // Returned only after every row has been mapped. The finally block still runs on this normal
      // path, closing the cursor and releasing the pooled query.
      return _result;
    } finally {
      // Closing the cursor frees its resources before the query object goes back to Room's pool
      // for reuse by another call.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Restaurant findById(final String restaurantId) {
    final String _sql = "SELECT * FROM restaurant_table WHERE id IN(?)";
    // The 1 declares one bind argument. The pool may hand back a query object sized for more
    // arguments, but only position 1 is bound here.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // Bind positions are 1-based, so the single placeholder in the SQL is index 1, not 0.
    int _argIndex = 1;
    if (restaurantId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, restaurantId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // This is the same by-name column lookup as in getAll. Each read method repeats it, so a
      // column renamed in the table must be changed in all three methods.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAlertEnable = CursorUtil.getColumnIndexOrThrow(_cursor, "alert_enable");
      final int _cursorIndexOfAlertContent = CursorUtil.getColumnIndexOrThrow(_cursor, "alert_content");
      final int _cursorIndexOfGlobalAlert = CursorUtil.getColumnIndexOrThrow(_cursor, "global_alert");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfExtref = CursorUtil.getColumnIndexOrThrow(_cursor, "extref");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfMilesaway = CursorUtil.getColumnIndexOrThrow(_cursor, "milesaway");
      final int _cursorIndexOfMilesfromloc = CursorUtil.getColumnIndexOrThrow(_cursor, "milesfromloc");
      final int _cursorIndexOfStreetaddress = CursorUtil.getColumnIndexOrThrow(_cursor, "streetaddress");
      final int _cursorIndexOfCity = CursorUtil.getColumnIndexOrThrow(_cursor, "city");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfZip = CursorUtil.getColumnIndexOrThrow(_cursor, "zip");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfCurbside = CursorUtil.getColumnIndexOrThrow(_cursor, "curbside");
      final int _cursorIndexOfSupportsdrivethru = CursorUtil.getColumnIndexOrThrow(_cursor, "supportsdrivethru");
      final int _cursorIndexOfPickupWindowEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "pickup_window_enabled");
      final int _cursorIndexOfSupportsdispatch = CursorUtil.getColumnIndexOrThrow(_cursor, "supportsdispatch");
      final int _cursorIndexOfDispatchEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "dispatch_enabled");
      final int _cursorIndexOfSupportscurbside = CursorUtil.getColumnIndexOrThrow(_cursor, "supportscurbside");
      final int _cursorIndexOfGrabAndGoEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "grab_and_go_enabled");
      final int _cursorIndexOfSupportsdinein = CursorUtil.getColumnIndexOrThrow(_cursor, "supportsdinein");
      final int _cursorIndexOfDineInEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "dine_in_enabled");
      final int _cursorIndexOfMinimumdispatchprice = CursorUtil.getColumnIndexOrThrow(_cursor, "minimumdispatchprice");
      final int _cursorIndexOfMinimumpickupprice = CursorUtil.getColumnIndexOrThrow(_cursor, "minimumpickupprice");
      final int _cursorIndexOfSupportscardtypes = CursorUtil.getColumnIndexOrThrow(_cursor, "supportscardtypes");
      final int _cursorIndexOfUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "unit");
      final int _cursorIndexOfIsfavorited = CursorUtil.getColumnIndexOrThrow(_cursor, "isfavorited");
      final int _cursorIndexOfOloid = CursorUtil.getColumnIndexOrThrow(_cursor, "oloid");
      final int _cursorIndexOfCalendar = CursorUtil.getColumnIndexOrThrow(_cursor, "calendar");
      final int _cursorIndexOfOrderBufferTime = CursorUtil.getColumnIndexOrThrow(_cursor, "order_buffer_time");
      final int _cursorIndexOfDisabled = CursorUtil.getColumnIndexOrThrow(_cursor, "disabled");
      final int _cursorIndexOfIsavailable = CursorUtil.getColumnIndexOrThrow(_cursor, "isavailable");
      final int _cursorIndexOfTemporarilyClosed = CursorUtil.getColumnIndexOrThrow(_cursor, "temporarily_closed");
      final int _cursorIndexOfCurbsideEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "curbside_enabled");
      final int _cursorIndexOfCurbsideInstructions = CursorUtil.getColumnIndexOrThrow(_cursor, "curbside_instructions");
      final int _cursorIndexOfAdvanceorderdays = CursorUtil.getColumnIndexOrThrow(_cursor, "advanceorderdays");
      final int _cursorIndexOfTelephone = CursorUtil.getColumnIndexOrThrow(_cursor, "telephone");
      final int _cursorIndexOfUtcoffset = CursorUtil.getColumnIndexOrThrow(_cursor, "utcoffset");
      final Restaurant _result;
      // moveToFirst returns false when no row matched, and that case selects the null result. If
      // several rows matched, only the first is mapped and the rest are ignored.
      if (_cursor.moveToFirst()) {
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        // Decoding follows the same rules as getAll: NULL in a nullable flag yields null, 0 yields
        // false and any other stored number yields true.
        final Boolean _tmpAlert_enable;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfAlertEnable)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfAlertEnable);
        }
        if (_tmp == null) {
          _tmpAlert_enable = null;
        } else {
          _tmpAlert_enable = _tmp != 0;
        }
        final String _tmpAlert_content;
        if (_cursor.isNull(_cursorIndexOfAlertContent)) {
          _tmpAlert_content = null;
        } else {
          _tmpAlert_content = _cursor.getString(_cursorIndexOfAlertContent);
        }
        final String _tmpGlobal_alert;
        if (_cursor.isNull(_cursorIndexOfGlobalAlert)) {
          _tmpGlobal_alert = null;
        } else {
          _tmpGlobal_alert = _cursor.getString(_cursorIndexOfGlobalAlert);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpExtref;
        if (_cursor.isNull(_cursorIndexOfExtref)) {
          _tmpExtref = null;
        } else {
          _tmpExtref = _cursor.getString(_cursorIndexOfExtref);
        }
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        // A distance stored as 3.75 comes back as 3.75f, and a NULL distance comes back as null
        // rather than 0.
        final Float _tmpMilesaway;
        if (_cursor.isNull(_cursorIndexOfMilesaway)) {
          _tmpMilesaway = null;
        } else {
          _tmpMilesaway = _cursor.getFloat(_cursorIndexOfMilesaway);
        }
        final Float _tmpMilesfromloc;
        if (_cursor.isNull(_cursorIndexOfMilesfromloc)) {
          _tmpMilesfromloc = null;
        } else {
          _tmpMilesfromloc = _cursor.getFloat(_cursorIndexOfMilesfromloc);
        }
        final String _tmpStreetaddress;
        if (_cursor.isNull(_cursorIndexOfStreetaddress)) {
          _tmpStreetaddress = null;
        } else {
          _tmpStreetaddress = _cursor.getString(_cursorIndexOfStreetaddress);
        }
        final String _tmpCity;
        if (_cursor.isNull(_cursorIndexOfCity)) {
          _tmpCity = null;
        } else {
          _tmpCity = _cursor.getString(_cursorIndexOfCity);
        }
        final String _tmpState;
        if (_cursor.isNull(_cursorIndexOfState)) {
          _tmpState = null;
        } else {
          _tmpState = _cursor.getString(_cursorIndexOfState);
        }
        final String _tmpZip;
        if (_cursor.isNull(_cursorIndexOfZip)) {
          _tmpZip = null;
        } else {
          _tmpZip = _cursor.getString(_cursorIndexOfZip);
        }
        final String _tmpPhone;
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        // Each of these flags reads true for any nonzero value; a stored 0 is the only value that
        // reads false.
        final boolean _tmpCurbside;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfCurbside);
        _tmpCurbside = _tmp_1 != 0;
        final boolean _tmpSupportsdrivethru;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfSupportsdrivethru);
        _tmpSupportsdrivethru = _tmp_2 != 0;
        final boolean _tmpPickup_window_enabled;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfPickupWindowEnabled);
        _tmpPickup_window_enabled = _tmp_3 != 0;
        final boolean _tmpSupportsdispatch;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfSupportsdispatch);
        _tmpSupportsdispatch = _tmp_4 != 0;
        final boolean _tmpDispatch_enabled;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfDispatchEnabled);
        _tmpDispatch_enabled = _tmp_5 != 0;
        final boolean _tmpSupportscurbside;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfSupportscurbside);
        _tmpSupportscurbside = _tmp_6 != 0;
        final boolean _tmpGrab_and_go_enabled;
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfGrabAndGoEnabled);
        _tmpGrab_and_go_enabled = _tmp_7 != 0;
        final boolean _tmpSupportsdinein;
        final int _tmp_8;
        _tmp_8 = _cursor.getInt(_cursorIndexOfSupportsdinein);
        _tmpSupportsdinein = _tmp_8 != 0;
        final boolean _tmpDine_in_enabled;
        final int _tmp_9;
        _tmp_9 = _cursor.getInt(_cursorIndexOfDineInEnabled);
        _tmpDine_in_enabled = _tmp_9 != 0;
        final Float _tmpMinimumdispatchprice;
        if (_cursor.isNull(_cursorIndexOfMinimumdispatchprice)) {
          _tmpMinimumdispatchprice = null;
        } else {
          _tmpMinimumdispatchprice = _cursor.getFloat(_cursorIndexOfMinimumdispatchprice);
        }
        final Float _tmpMinimumpickupprice;
        if (_cursor.isNull(_cursorIndexOfMinimumpickupprice)) {
          _tmpMinimumpickupprice = null;
        } else {
          _tmpMinimumpickupprice = _cursor.getFloat(_cursorIndexOfMinimumpickupprice);
        }
        final String _tmpSupportscardtypes;
        if (_cursor.isNull(_cursorIndexOfSupportscardtypes)) {
          _tmpSupportscardtypes = null;
        } else {
          _tmpSupportscardtypes = _cursor.getString(_cursorIndexOfSupportscardtypes);
        }
        final Integer _tmpUnit;
        if (_cursor.isNull(_cursorIndexOfUnit)) {
          _tmpUnit = null;
        } else {
          _tmpUnit = _cursor.getInt(_cursorIndexOfUnit);
        }
        final Boolean _tmpIsfavorited;
        final Integer _tmp_10;
        if (_cursor.isNull(_cursorIndexOfIsfavorited)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getInt(_cursorIndexOfIsfavorited);
        }
        if (_tmp_10 == null) {
          _tmpIsfavorited = null;
        } else {
          _tmpIsfavorited = _tmp_10 != 0;
        }
        final String _tmpOloid;
        if (_cursor.isNull(_cursorIndexOfOloid)) {
          _tmpOloid = null;
        } else {
          _tmpOloid = _cursor.getString(_cursorIndexOfOloid);
        }
        // Calendar text is decoded by the same shared converter instance that encoded it when the
        // row was written.
        final List<RestaurantCalendar> _tmpCalendar;
        final String _tmp_11;
        if (_cursor.isNull(_cursorIndexOfCalendar)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getString(_cursorIndexOfCalendar);
        }
        _tmpCalendar = __converters.toCalenda(_tmp_11);
        final int _tmpOrder_buffer_time;
        _tmpOrder_buffer_time = _cursor.getInt(_cursorIndexOfOrderBufferTime);
        final boolean _tmpDisabled;
        final int _tmp_12;
        _tmp_12 = _cursor.getInt(_cursorIndexOfDisabled);
        _tmpDisabled = _tmp_12 != 0;
        final boolean _tmpIsavailable;
        final int _tmp_13;
        _tmp_13 = _cursor.getInt(_cursorIndexOfIsavailable);
        _tmpIsavailable = _tmp_13 != 0;
        final boolean _tmpTemporarily_closed;
        final int _tmp_14;
        _tmp_14 = _cursor.getInt(_cursorIndexOfTemporarilyClosed);
        _tmpTemporarily_closed = _tmp_14 != 0;
        final boolean _tmpCurbside_enabled;
        final int _tmp_15;
        _tmp_15 = _cursor.getInt(_cursorIndexOfCurbsideEnabled);
        _tmpCurbside_enabled = _tmp_15 != 0;
        final String _tmpCurbside_instructions;
        if (_cursor.isNull(_cursorIndexOfCurbsideInstructions)) {
          _tmpCurbside_instructions = null;
        } else {
          _tmpCurbside_instructions = _cursor.getString(_cursorIndexOfCurbsideInstructions);
        }
        final int _tmpAdvanceorderdays;
        _tmpAdvanceorderdays = _cursor.getInt(_cursorIndexOfAdvanceorderdays);
        final String _tmpTelephone;
        if (_cursor.isNull(_cursorIndexOfTelephone)) {
          _tmpTelephone = null;
        } else {
          _tmpTelephone = _cursor.getString(_cursorIndexOfTelephone);
        }
        final Integer _tmpUtcoffset;
        if (_cursor.isNull(_cursorIndexOfUtcoffset)) {
          _tmpUtcoffset = null;
        } else {
          _tmpUtcoffset = _cursor.getInt(_cursorIndexOfUtcoffset);
        }
        // Uses the same positional constructor call as getAll, so any change to the Restaurant
        // constructor must be made in all three read methods.
        _result = new Restaurant(_tmpId,_tmpAlert_enable,_tmpAlert_content,_tmpGlobal_alert,_tmpName,_tmpExtref,_tmpLatitude,_tmpLongitude,_tmpMilesaway,_tmpMilesfromloc,_tmpStreetaddress,_tmpCity,_tmpState,_tmpZip,_tmpPhone,_tmpCurbside,_tmpSupportsdrivethru,_tmpPickup_window_enabled,_tmpSupportsdispatch,_tmpDispatch_enabled,_tmpSupportscurbside,_tmpGrab_and_go_enabled,_tmpSupportsdinein,_tmpDine_in_enabled,_tmpMinimumdispatchprice,_tmpMinimumpickupprice,_tmpSupportscardtypes,_tmpUnit,_tmpIsfavorited,_tmpOloid,_tmpCalendar,_tmpOrder_buffer_time,_tmpDisabled,_tmpIsavailable,_tmpTemporarily_closed,_tmpCurbside_enabled,_tmpCurbside_instructions,_tmpAdvanceorderdays,_tmpTelephone,_tmpUtcoffset);
      } else {
        // Reached when no row has this id; callers must check for null before using the result.
        _result = null;
      }
      return _result;
    } finally {
      // The cleanup runs on both the found and not-found paths, and also when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Restaurant findByStoreId(final String storeId) {
    // Only the filter column differs from findById, extref here and id there; the rest of the
    // method maps the row exactly as findById does.
    final String _sql = "SELECT * FROM restaurant_table WHERE extref IN(?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null storeId is not rejected. It is bound like any value, and the query then simply finds
    // nothing.
    if (storeId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, storeId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The column indices are resolved once per call, before any row is read, so each lookup
      // costs one name search per column, not one per row.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAlertEnable = CursorUtil.getColumnIndexOrThrow(_cursor, "alert_enable");
      final int _cursorIndexOfAlertContent = CursorUtil.getColumnIndexOrThrow(_cursor, "alert_content");
      final int _cursorIndexOfGlobalAlert = CursorUtil.getColumnIndexOrThrow(_cursor, "global_alert");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfExtref = CursorUtil.getColumnIndexOrThrow(_cursor, "extref");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfMilesaway = CursorUtil.getColumnIndexOrThrow(_cursor, "milesaway");
      final int _cursorIndexOfMilesfromloc = CursorUtil.getColumnIndexOrThrow(_cursor, "milesfromloc");
      final int _cursorIndexOfStreetaddress = CursorUtil.getColumnIndexOrThrow(_cursor, "streetaddress");
      final int _cursorIndexOfCity = CursorUtil.getColumnIndexOrThrow(_cursor, "city");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfZip = CursorUtil.getColumnIndexOrThrow(_cursor, "zip");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfCurbside = CursorUtil.getColumnIndexOrThrow(_cursor, "curbside");
      final int _cursorIndexOfSupportsdrivethru = CursorUtil.getColumnIndexOrThrow(_cursor, "supportsdrivethru");
      final int _cursorIndexOfPickupWindowEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "pickup_window_enabled");
      final int _cursorIndexOfSupportsdispatch = CursorUtil.getColumnIndexOrThrow(_cursor, "supportsdispatch");
      final int _cursorIndexOfDispatchEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "dispatch_enabled");
      final int _cursorIndexOfSupportscurbside = CursorUtil.getColumnIndexOrThrow(_cursor, "supportscurbside");
      final int _cursorIndexOfGrabAndGoEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "grab_and_go_enabled");
      final int _cursorIndexOfSupportsdinein = CursorUtil.getColumnIndexOrThrow(_cursor, "supportsdinein");
      final int _cursorIndexOfDineInEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "dine_in_enabled");
      final int _cursorIndexOfMinimumdispatchprice = CursorUtil.getColumnIndexOrThrow(_cursor, "minimumdispatchprice");
      final int _cursorIndexOfMinimumpickupprice = CursorUtil.getColumnIndexOrThrow(_cursor, "minimumpickupprice");
      final int _cursorIndexOfSupportscardtypes = CursorUtil.getColumnIndexOrThrow(_cursor, "supportscardtypes");
      final int _cursorIndexOfUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "unit");
      final int _cursorIndexOfIsfavorited = CursorUtil.getColumnIndexOrThrow(_cursor, "isfavorited");
      final int _cursorIndexOfOloid = CursorUtil.getColumnIndexOrThrow(_cursor, "oloid");
      final int _cursorIndexOfCalendar = CursorUtil.getColumnIndexOrThrow(_cursor, "calendar");
      final int _cursorIndexOfOrderBufferTime = CursorUtil.getColumnIndexOrThrow(_cursor, "order_buffer_time");
      final int _cursorIndexOfDisabled = CursorUtil.getColumnIndexOrThrow(_cursor, "disabled");
      final int _cursorIndexOfIsavailable = CursorUtil.getColumnIndexOrThrow(_cursor, "isavailable");
      final int _cursorIndexOfTemporarilyClosed = CursorUtil.getColumnIndexOrThrow(_cursor, "temporarily_closed");
      final int _cursorIndexOfCurbsideEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "curbside_enabled");
      final int _cursorIndexOfCurbsideInstructions = CursorUtil.getColumnIndexOrThrow(_cursor, "curbside_instructions");
      final int _cursorIndexOfAdvanceorderdays = CursorUtil.getColumnIndexOrThrow(_cursor, "advanceorderdays");
      final int _cursorIndexOfTelephone = CursorUtil.getColumnIndexOrThrow(_cursor, "telephone");
      final int _cursorIndexOfUtcoffset = CursorUtil.getColumnIndexOrThrow(_cursor, "utcoffset");
      final Restaurant _result;
      // Only the first matching row is mapped, so a duplicate extref never causes an error here.
      if (_cursor.moveToFirst()) {
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        // alert_enable keeps its three states here too: a stored NULL becomes null, so callers
        // must not unbox it without checking.
        final Boolean _tmpAlert_enable;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfAlertEnable)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfAlertEnable);
        }
        if (_tmp == null) {
          _tmpAlert_enable = null;
        } else {
          _tmpAlert_enable = _tmp != 0;
        }
        final String _tmpAlert_content;
        if (_cursor.isNull(_cursorIndexOfAlertContent)) {
          _tmpAlert_content = null;
        } else {
          _tmpAlert_content = _cursor.getString(_cursorIndexOfAlertContent);
        }
        final String _tmpGlobal_alert;
        if (_cursor.isNull(_cursorIndexOfGlobalAlert)) {
          _tmpGlobal_alert = null;
        } else {
          _tmpGlobal_alert = _cursor.getString(_cursorIndexOfGlobalAlert);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpExtref;
        if (_cursor.isNull(_cursorIndexOfExtref)) {
          _tmpExtref = null;
        } else {
          _tmpExtref = _cursor.getString(_cursorIndexOfExtref);
        }
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        final Float _tmpMilesaway;
        if (_cursor.isNull(_cursorIndexOfMilesaway)) {
          _tmpMilesaway = null;
        } else {
          _tmpMilesaway = _cursor.getFloat(_cursorIndexOfMilesaway);
        }
        final Float _tmpMilesfromloc;
        if (_cursor.isNull(_cursorIndexOfMilesfromloc)) {
          _tmpMilesfromloc = null;
        } else {
          _tmpMilesfromloc = _cursor.getFloat(_cursorIndexOfMilesfromloc);
        }
        final String _tmpStreetaddress;
        if (_cursor.isNull(_cursorIndexOfStreetaddress)) {
          _tmpStreetaddress = null;
        } else {
          _tmpStreetaddress = _cursor.getString(_cursorIndexOfStreetaddress);
        }
        final String _tmpCity;
        if (_cursor.isNull(_cursorIndexOfCity)) {
          _tmpCity = null;
        } else {
          _tmpCity = _cursor.getString(_cursorIndexOfCity);
        }
        final String _tmpState;
        if (_cursor.isNull(_cursorIndexOfState)) {
          _tmpState = null;
        } else {
          _tmpState = _cursor.getString(_cursorIndexOfState);
        }
        final String _tmpZip;
        if (_cursor.isNull(_cursorIndexOfZip)) {
          _tmpZip = null;
        } else {
          _tmpZip = _cursor.getString(_cursorIndexOfZip);
        }
        final String _tmpPhone;
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        // These non-null flags cannot yield null; a NULL written by some other path would read as
        // false through getInt.
        final boolean _tmpCurbside;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfCurbside);
        _tmpCurbside = _tmp_1 != 0;
        final boolean _tmpSupportsdrivethru;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfSupportsdrivethru);
        _tmpSupportsdrivethru = _tmp_2 != 0;
        final boolean _tmpPickup_window_enabled;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfPickupWindowEnabled);
        _tmpPickup_window_enabled = _tmp_3 != 0;
        final boolean _tmpSupportsdispatch;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfSupportsdispatch);
        _tmpSupportsdispatch = _tmp_4 != 0;
        final boolean _tmpDispatch_enabled;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfDispatchEnabled);
        _tmpDispatch_enabled = _tmp_5 != 0;
        final boolean _tmpSupportscurbside;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfSupportscurbside);
        _tmpSupportscurbside = _tmp_6 != 0;
        final boolean _tmpGrab_and_go_enabled;
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfGrabAndGoEnabled);
        _tmpGrab_and_go_enabled = _tmp_7 != 0;
        final boolean _tmpSupportsdinein;
        final int _tmp_8;
        _tmp_8 = _cursor.getInt(_cursorIndexOfSupportsdinein);
        _tmpSupportsdinein = _tmp_8 != 0;
        final boolean _tmpDine_in_enabled;
        final int _tmp_9;
        _tmp_9 = _cursor.getInt(_cursorIndexOfDineInEnabled);
        _tmpDine_in_enabled = _tmp_9 != 0;
        final Float _tmpMinimumdispatchprice;
        if (_cursor.isNull(_cursorIndexOfMinimumdispatchprice)) {
          _tmpMinimumdispatchprice = null;
        } else {
          _tmpMinimumdispatchprice = _cursor.getFloat(_cursorIndexOfMinimumdispatchprice);
        }
        final Float _tmpMinimumpickupprice;
        if (_cursor.isNull(_cursorIndexOfMinimumpickupprice)) {
          _tmpMinimumpickupprice = null;
        } else {
          _tmpMinimumpickupprice = _cursor.getFloat(_cursorIndexOfMinimumpickupprice);
        }
        final String _tmpSupportscardtypes;
        if (_cursor.isNull(_cursorIndexOfSupportscardtypes)) {
          _tmpSupportscardtypes = null;
        } else {
          _tmpSupportscardtypes = _cursor.getString(_cursorIndexOfSupportscardtypes);
        }
        final Integer _tmpUnit;
        if (_cursor.isNull(_cursorIndexOfUnit)) {
          _tmpUnit = null;
        } else {
          _tmpUnit = _cursor.getInt(_cursorIndexOfUnit);
        }
        final Boolean _tmpIsfavorited;
        final Integer _tmp_10;
        if (_cursor.isNull(_cursorIndexOfIsfavorited)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getInt(_cursorIndexOfIsfavorited);
        }
        if (_tmp_10 == null) {
          _tmpIsfavorited = null;
        } else {
          _tmpIsfavorited = _tmp_10 != 0;
        }
        final String _tmpOloid;
        if (_cursor.isNull(_cursorIndexOfOloid)) {
          _tmpOloid = null;
        } else {
          _tmpOloid = _cursor.getString(_cursorIndexOfOloid);
        }
        // Calendar text goes through toCalenda exactly as in the other two reads, so all three
        // methods return the same list for the same stored text.
        final List<RestaurantCalendar> _tmpCalendar;
        final String _tmp_11;
        if (_cursor.isNull(_cursorIndexOfCalendar)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getString(_cursorIndexOfCalendar);
        }
        _tmpCalendar = __converters.toCalenda(_tmp_11);
        final int _tmpOrder_buffer_time;
        _tmpOrder_buffer_time = _cursor.getInt(_cursorIndexOfOrderBufferTime);
        final boolean _tmpDisabled;
        final int _tmp_12;
        _tmp_12 = _cursor.getInt(_cursorIndexOfDisabled);
        _tmpDisabled = _tmp_12 != 0;
        final boolean _tmpIsavailable;
        final int _tmp_13;
        _tmp_13 = _cursor.getInt(_cursorIndexOfIsavailable);
        _tmpIsavailable = _tmp_13 != 0;
        final boolean _tmpTemporarily_closed;
        final int _tmp_14;
        _tmp_14 = _cursor.getInt(_cursorIndexOfTemporarilyClosed);
        _tmpTemporarily_closed = _tmp_14 != 0;
        final boolean _tmpCurbside_enabled;
        final int _tmp_15;
        _tmp_15 = _cursor.getInt(_cursorIndexOfCurbsideEnabled);
        _tmpCurbside_enabled = _tmp_15 != 0;
        final String _tmpCurbside_instructions;
        if (_cursor.isNull(_cursorIndexOfCurbsideInstructions)) {
          _tmpCurbside_instructions = null;
        } else {
          _tmpCurbside_instructions = _cursor.getString(_cursorIndexOfCurbsideInstructions);
        }
        final int _tmpAdvanceorderdays;
        _tmpAdvanceorderdays = _cursor.getInt(_cursorIndexOfAdvanceorderdays);
        final String _tmpTelephone;
        if (_cursor.isNull(_cursorIndexOfTelephone)) {
          _tmpTelephone = null;
        } else {
          _tmpTelephone = _cursor.getString(_cursorIndexOfTelephone);
        }
        final Integer _tmpUtcoffset;
        if (_cursor.isNull(_cursorIndexOfUtcoffset)) {
          _tmpUtcoffset = null;
        } else {
          _tmpUtcoffset = _cursor.getInt(_cursorIndexOfUtcoffset);
        }
        // Builds the Restaurant with the same positional argument order as the other reads; the
        // extref value that matched the query is passed in sixth position.
        _result = new Restaurant(_tmpId,_tmpAlert_enable,_tmpAlert_content,_tmpGlobal_alert,_tmpName,_tmpExtref,_tmpLatitude,_tmpLongitude,_tmpMilesaway,_tmpMilesfromloc,_tmpStreetaddress,_tmpCity,_tmpState,_tmpZip,_tmpPhone,_tmpCurbside,_tmpSupportsdrivethru,_tmpPickup_window_enabled,_tmpSupportsdispatch,_tmpDispatch_enabled,_tmpSupportscurbside,_tmpGrab_and_go_enabled,_tmpSupportsdinein,_tmpDine_in_enabled,_tmpMinimumdispatchprice,_tmpMinimumpickupprice,_tmpSupportscardtypes,_tmpUnit,_tmpIsfavorited,_tmpOloid,_tmpCalendar,_tmpOrder_buffer_time,_tmpDisabled,_tmpIsavailable,_tmpTemporarily_closed,_tmpCurbside_enabled,_tmpCurbside_instructions,_tmpAdvanceorderdays,_tmpTelephone,_tmpUtcoffset);
      } else {
        // No restaurant carries this extref, so null is returned instead of an empty object.
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released whether or not a row was found.
      _cursor.close();
      _statement.release();
    }
  }

  // Reports that this class needs no converter instances supplied from outside. The Converters it
  // uses is created directly in the __converters field, so the list is empty.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
