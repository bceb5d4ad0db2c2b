/*
 * Scheduling rule keyed by a string id: two rules conflict only when both are CcfSchedulingRule
 * instances with equal ids, and contains applies the same test, so a rule contains only rules with
 * its own id.
 */
package com.galroto.ccf.ui;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

public class CcfSchedulingRule implements ISchedulingRule {

    private String id;

    public CcfSchedulingRule(String id) {
        this.id = id;
    }

    public boolean contains(ISchedulingRule rule) {
        return isConflicting(rule);
    }

    public boolean isConflicting(ISchedulingRule rule) {
        if (rule instanceof CcfSchedulingRule) {
            return ((CcfSchedulingRule)rule).getId().equals(getId());
        } else {
            return false;
        }
    }

    public String getId() {
        return id;
    }
}
