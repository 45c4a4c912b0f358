/*
 * Groups tidy post-processor clauses in order and holds the caller's list by reference, so add
 * mutates that list and needs it to be modifiable. The first and last tokens come from the first
 * and last clause, so an empty list makes both throw IndexOutOfBoundsException.
 */
package rallemex.iccube.mdx.parser.ast.select;

import rallemex.common.mdx.scanner.CdMdxToken;

import java.util.List;

public class MdxSelectTidyPostProcessorClauses extends MdxSelectEntity {
    private final List<MdxSelectTidyPostProcessorClause> clauses;

    public MdxSelectTidyPostProcessorClauses(List<MdxSelectTidyPostProcessorClause> clauses) {
        this.clauses = clauses;
    }

    @Override
    public CdMdxToken getFirstToken() {
        return clauses.get(0).getFirstToken();
    }

    @Override
    public CdMdxToken getLastToken() {
        return clauses.get(clauses.size() - 1).getLastToken();
    }

    public void add(List<MdxSelectTidyPostProcessorClause> tidyPostProcessors) {
        clauses.addAll(tidyPostProcessors);
    }

    public List<MdxSelectTidyPostProcessorClause> getClauses() {
        return clauses;
    }

    @Override
    public String toString() {
        return "TIDYPOSTPROCESSOR[" + clauses.size() + "] ...";
    }
}
