/*
 * Flags, in every non-interface class whose simple name ends with "Action", each method
 * declaration whose name begins with "get" and ends with "Biz" or "Dao". visit first gates on the
 * class through isRuleClass, then gathers the descendant method declarations and reports a
 * violation for each one that isRuleMethod accepts.
 */
package com.sf.webgm.pmd;

import java.util.List;
import java.util.regex.Pattern;

import net.sourceforge.pmd.lang.java.ast.ASTClassOrInterfaceDeclaration;
import net.sourceforge.pmd.lang.java.ast.ASTMethodDeclaration;
import net.sourceforge.pmd.lang.java.rule.AbstractJavaRule;
import net.sourceforge.pmd.lang.java.rule.regex.RegexHelper;

/*
 * 禁止在Action类中定义get..Dao和get..Biz方法
 */
public class IllegalGetMethodInAction extends AbstractJavaRule {

    //名称后缀匹配规则
    private static final String CLASS_NAME = ".+Action$";
    /**
     * Each pattern needs at least one character between get and the suffix, so getUserDao matches
     * but getDao does not.
     */
    private static final String[] METHOD_NAMES = { "^get.+Biz$", "^get.+Dao$" };

    private boolean isRuleClass(String clx) {
        if (null == clx) {
            return false;
        }

        if (RegexHelper.isMatch(Pattern.compile(CLASS_NAME), clx)) {
            return true;
        }

        return false;
    }

    private boolean isRuleMethod(ASTMethodDeclaration currentMethod) {
        // 检测方法名是否是需要监测的方法名称
        if (currentMethod == null) {
            return false;
        }

        for (String element : METHOD_NAMES) {
            if (RegexHelper.isMatch(Pattern.compile(element), currentMethod.getMethodName())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public Object visit(ASTClassOrInterfaceDeclaration node, Object data) {
        // Interfaces are skipped even when their name ends with Action.
        if (node.isInterface() || !isRuleClass(node.getImage())) {
            return data;
        }

        List<ASTMethodDeclaration> methods = node.findDescendantsOfType(ASTMethodDeclaration.class);
        for (ASTMethodDeclaration m : methods) {
            if (isRuleMethod(m))
                addViolation(data, m);
        }  
        return data;
    }
}
