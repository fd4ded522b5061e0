/*
 * Wraps TargetDao for target reads and writes over one SQLite database, shared as a single
 * instance. Date-bounded lookups widen the given dates to whole days before querying. The
 * last-target helpers each fetch the unbounded list using empty date strings and pick from it by
 * position or by value.
 */
package com.velveria.tdlink.ws.service;

import android.database.sqlite.SQLiteDatabase;

import com.velveria.tdlink.ws.dao.TargetDao;
import com.velveria.tdlink.ws.model.Target;
import com.velveria.tdlink.ws.util.DateUtils;

import java.util.Date;
import java.util.List;

public class TargetService {
    private static TargetService sService;
    private TargetDao mTargetDao;

    /**
     * Returns the first instance created; later db and isDemo arguments are ignored.
     */
    public static synchronized TargetService newInstance(SQLiteDatabase db, boolean isDemo){
        if(sService == null){
            sService = new TargetService(db, isDemo);
        }

        return sService;
    }

    public TargetService(SQLiteDatabase db, boolean isDemo){
        mTargetDao = new TargetDao(db);
    }

    public int findTargetCount(boolean isDemo){
        return mTargetDao.findTargetCount(null, null, isDemo);
    }

    /**
     * Find The Target data
     *
     * @param startDate
     * @param endDate
     */
    public List<Target> findTarget(Date startDate, Date endDate, boolean isDemo){
        String startDateStr, endDateStr;

        // A null bound becomes an empty string, the same value the last-target helpers pass for no
        // bound; a given date is widened to the start or end of its day.
        if(startDate == null){
            startDateStr = "";
        }else{
            startDateStr = DateUtils.getDayBeginToStringObj(startDate);
        }

        if(endDate == null){
            endDateStr = "";
        }else{
            endDateStr = DateUtils.getDayEndToStringObj(endDate);
        }

        return mTargetDao.findTarget(startDateStr, endDateStr, isDemo);
    }

    /**
     * Find the last target for the null start and end time
     *
     * @return
     */
    public Target findLastTarget(boolean isDemo){
        List<Target> targets = mTargetDao.findTarget("", "", isDemo);

        // Returns whichever target the DAO lists first, or null for a null or empty list.
        return (targets == null || targets.size() == 0) ? null : targets.get(0);
    }

    /**
     * Find the second last target for the null start and end time
     *
     * @return
     */
    public Target findLast2Target(boolean isDemo){
        List<Target> targets = mTargetDao.findTarget("", "", isDemo);

        // Takes index 1 of the same list, returning null unless at least two targets exist.
        return (targets == null || targets.size() < 2) ? null : targets.get(1);
    }

    /**
     * Find the lastBalanceTarget for the value -1
     *
     * @return
     */
    public Target findLastBalanceTarget(boolean isDemo){
        List<Target> targets = mTargetDao.findTarget("", "", isDemo);

        if(targets == null || targets.size() < 1) return null;

        // Returns the first target in DAO order whose value is -1, or null when none matches.
        for(Target target : targets){
            if(target.getValue() == -1) return target;
        }

        return null;
    }

    public void insertTarget(Target target) {
        mTargetDao.insertTarget(target);
    }

    public void insertTargets(List<Target> targets) {
        mTargetDao.insertTargets(targets);
    }

    public void updateTarget(Target target){
        mTargetDao.updateTarget(target);
    }

    public void deleteAll(boolean isDemo){
        mTargetDao.deleteAll(isDemo);
    }
}
