/*
 * Registers two custom rules from one PMD ruleset so the aggregator base class runs their tests.
 */
package com.sf.webgm.pmd;

import net.sourceforge.pmd.testframework.SimpleAggregatorTst;

/*
 * 通过 rulesets/webgm.xml 加载规则，用例见 xml/规则名.xml
 */
public class WebgmRulesTest extends SimpleAggregatorTst {

    private static final String RULESET = "rulesets/webgm.xml";

    @Override
    protected void setUp() {
        // Each name must match a rule declared in that ruleset.
        addRule(RULESET, "IllegalGetMethodInAction");
        addRule(RULESET, "OperationOfSessionInDao");
    }
}
