/*
 * Builds an SQL-style selection string together with its argument list: addCondition joins
 * conditions with AND, appendClause adds raw text with no separator, and getArgs returns the
 * arguments as an array.
 */
package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;

public class WhereClause {
    public StringBuilder clause;
    public ArrayList<String> args;

    public WhereClause() {
        this.clause = new StringBuilder();
        this.args = new ArrayList<>();
    }

    public void addArg(String arg) {
        if (arg == null)
            return;
        args.add(arg);
    }

    public void appendClause(String inClause) {
        if (TextUtils.isEmpty(inClause))
            return;
        clause.append(inClause);
    }

    public String getClause() {
        return clause.toString();
    }

    public String[] getArgs() {
        return args.toArray(new String[args.size()]);
    }

    public boolean isEmpty() {
        return clause.length() == 0;
    }

    /**
     * The other clause's text goes in as one condition and its arguments follow this clause's, so
     * the argument order matches the placeholder order; an empty other clause adds no text.
     */
    public void append(WhereClause otherClause) {
        addCondition(otherClause.getClause());
        args.addAll(otherClause.args);
    }

    /**
     * Empty text is skipped; e.g. "a=?" on an empty clause gives "a=?", then "b=?" gives "a=? AND
     * b=?".
     */
    public void addCondition(String cond) {
        if (TextUtils.isEmpty(cond))
            return;
        if (clause.length() > 0)
            clause.append(" AND ");
        clause.append(cond);
    }
}
