/*
 * Checks classes whose simple name ends with "Dao". For each method it collects chained calls
 * named getSession, getCurrentSession, openSession or openStatelessSession. Each one needs a later
 * releaseSession call with one argument, or close call with none, in the enclosing block, and the
 * opening call is reported otherwise. The class visit only descends into the tree for matching
 * classes, so the method visit never runs for other classes.
 */
package com.sf.webgm.pmd;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.sourceforge.pmd.lang.ast.Node;
import net.sourceforge.pmd.lang.java.ast.ASTBlock;
import net.sourceforge.pmd.lang.java.ast.ASTClassOrInterfaceDeclaration;
import net.sourceforge.pmd.lang.java.ast.ASTMethodDeclaration;
import net.sourceforge.pmd.lang.java.ast.ASTName;
import net.sourceforge.pmd.lang.java.ast.ASTPrimaryPrefix;
import net.sourceforge.pmd.lang.java.ast.ASTPrimarySuffix;
import net.sourceforge.pmd.lang.java.ast.ASTTryStatement;
import net.sourceforge.pmd.lang.java.rule.AbstractJavaRule;
import net.sourceforge.pmd.lang.java.rule.regex.RegexHelper;

public class OperationOfSessionInDao extends AbstractJavaRule {
    //名称后缀匹配规则
    private static final String CLASS_NAME    = ".+Dao$";
    private static final String GET_SESSION[] = { "getSession", "getCurrentSession", "openSession", "openStatelessSession" };
    /**
     * Index 0 (releaseSession) counts only with one argument and index 1 (close) only with none.
     */
    private static final String CLZ_SESSION[] = { "releaseSession", "close" };

    private boolean isRuleClass(String clx) {
        if (null == clx) {
            return false;
        }

        if (RegexHelper.isMatch(Pattern.compile(CLASS_NAME), clx)) {
            return true;
        }

        return false;
    }

    @Override
    public Object visit(ASTClassOrInterfaceDeclaration node, Object data) {
        if (node.isInterface() || !isRuleClass(node.getImage())) {
            return data;
        }

        return super.visit(node, data);
    }

    private int indexOf(String[] ss, String s) {
        if (null == s) {
            return -1;
        }

        for (int i = 0; i < ss.length; i++) {
            if (ss[i].equals(s)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Looks at no more than two siblings before node under the same parent, stopping at any that
     * begins on a later line or at or after node's column, and matches the sibling's image or its
     * first Name child's image. For ServletActionContext.getRequest().getSession(), the ()
     * arguments suffix is one back and the prefix holding Name ServletActionContext.getRequest is
     * two back, which matches.
     */
    private boolean preBrotherContains(Node node, String pattern) {
        Node parent = node.jjtGetParent();
        int cldSize = parent.jjtGetNumChildren();
        int cldIdx = 0, nodeIdx = 0;

        for (cldIdx = 0; cldIdx < cldSize; cldIdx++) {
            if (parent.jjtGetChild(cldIdx) == node) {
                nodeIdx = cldIdx;
                break;
            }
        }

        for (cldIdx = nodeIdx - 1; cldIdx >= 0; cldIdx--) {
            if (cldIdx < (nodeIdx - 2)) {
                break;
            }

            Node cldTmp = parent.jjtGetChild(cldIdx);
            if ((cldTmp.getBeginLine() > node.getBeginLine()) || (cldTmp.getBeginColumn() >= node.getBeginColumn())) {
                break;
            }

            if (null != cldTmp.getImage() && RegexHelper.isMatch(Pattern.compile(pattern), cldTmp.getImage())) {
                return true;
            }

            if (cldTmp.jjtGetNumChildren() > 0) {
                ASTName astName = cldTmp.getFirstChildOfType(ASTName.class);
                if (null != astName && null != astName.getImage() && RegexHelper.isMatch(Pattern.compile(pattern), astName.getImage())) {
                    return true;
                }
            }
        }

        return false;
    }

    public Object visit(ASTMethodDeclaration node, Object data) {
        List<ASTPrimarySuffix> pSuffs = node.findDescendantsOfType(ASTPrimarySuffix.class);
        List<ASTPrimarySuffix> expGetSess = new ArrayList<ASTPrimarySuffix>();
        for (int i = 0; i < pSuffs.size(); i++) {
            ASTPrimarySuffix pSuff = pSuffs.get(i);
            // Argument-list suffixes carry no method name; only the named suffix of a chained call
            // such as this.getSession() is examined, so a call parsed wholly as a dotted Name like
            // factory.openSession() is not collected here.
            if (pSuff.isArguments()) {
                continue;
            }

            String img = pSuff.getImage();
            if (null == img) {
                continue;
            }

            int getIdx = indexOf(GET_SESSION, img);
            // Index 0 is getSession, the only entry exempted when it is called on something
            // obtained from ServletActionContext.
            if (0 == getIdx && preBrotherContains(pSuff, "ServletActionContext\\.get.+")) {
                continue;
            }

            if (-1 != getIdx) {
                expGetSess.add(pSuff);
            }
        }

        if (expGetSess.size() > 0) {
            for (ASTPrimarySuffix psTmp : expGetSess) {
                ensureClose(psTmp, data);
            }
        }

        return data;
    }

    private boolean isNameClose(ASTPrimarySuffix args) {
        // Handles a close written as a dotted name, where the prefix holds the Name and this
        // argument list is the second child. For session.close() the text after the last dot is
        // close, index 1 with zero arguments, so it counts; for releaseSession(s) there is no dot,
        // substring(0) keeps the whole name, index 0 with one argument.
        Node prefix = args.jjtGetParent().jjtGetChild(0);
        if (1 != args.jjtGetChildIndex() || !(prefix instanceof ASTPrimaryPrefix)) {
            return false;
        }

        ASTName astName = prefix.getFirstChildOfType(ASTName.class);
        if (null == astName || null == astName.getImage()) {
            return false;
        }

        String img = astName.getImage();
        int clzIdx = indexOf(CLZ_SESSION, img.substring(img.lastIndexOf('.') + 1));
        return (0 == clzIdx && args.getArgumentCount() == 1) || (1 == clzIdx && args.getArgumentCount() == 0);
    }

    private void ensureClose(ASTPrimarySuffix expression, Object data) {
        Node n = expression;
        // Climbs to the nearest Block that is not a try body, so a call inside try { } is checked
        // against the surrounding block, which also holds its finally clause.
        while (!(n instanceof ASTBlock) || n.jjtGetParent() instanceof ASTTryStatement) {
            n = n.jjtGetParent();
        }

        ASTBlock top = (ASTBlock) n;
        List<ASTPrimarySuffix> pSuffs = top.findDescendantsOfType(ASTPrimarySuffix.class);
        boolean closed = false;
        for (int i = 0; i < pSuffs.size(); i++) {
            ASTPrimarySuffix pSuff = pSuffs.get(i);
            // Only calls starting on a later line than the opening call count; a close on the same
            // line is not seen.
            if (pSuff.getBeginLine() <= expression.getBeginLine()) {
                continue;
            }

            if (pSuff.isArguments()) {
                if (isNameClose(pSuff)) {
                    closed = true;
                    break;
                }
                continue;
            }

            String img = pSuff.getImage();
            if (null == img) {
                continue;
            }

            int clzIdx = indexOf(CLZ_SESSION, img);
            if (-1 == clzIdx) {
                continue;
            }

            // The argument list directly follows the named suffix; when its count does not fit,
            // i++ skips it as well.
            ASTPrimarySuffix pSuffArg = pSuffs.get(i + 1);
            if (0 == clzIdx) {
                if (null != pSuffArg && pSuffArg.isArguments() && pSuffArg.getArgumentCount() == 1) {
                    closed = true;
                    break;
                } else {
                    i++;
                    continue;
                }
            }

            if (1 == clzIdx) {
                if (null != pSuffArg && pSuffArg.isArguments() && pSuffArg.getArgumentCount() == 0) {
                    closed = true;
                    break;
                } else {
                    i++;
                    continue;
                }
            }
        }

        if (!closed) {
            // Reported on the opening call's name suffix, once for each call without a matching
            // close.
            addViolation(data, expression);
        }
    }
}
