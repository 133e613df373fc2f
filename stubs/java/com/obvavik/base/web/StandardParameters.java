// Stand-in for com.obvavik.base.web.StandardParameters (the server's request parameter names).
package com.obvavik.base.web;

/**
 * The request parameters the services read; the HTTP name is the constant's name (also its
 * {@code toString()}).
 */
public enum StandardParameters {

  /** HTTP parameter {@code allgroups}. */
  allgroups,

  /** HTTP parameter {@code archived}. */
  archived,

  /** HTTP parameter {@code astask}. */
  astask,

  /** HTTP parameter {@code clear}. */
  clear,

  /** HTTP parameter {@code date}. */
  date,

  /** HTTP parameter {@code defaultfield}. */
  defaultfield,

  /** HTTP parameter {@code document_type}. */
  document_type,

  /** HTTP parameter {@code facets}. */
  facets,

  /** HTTP parameter {@code facetsize}. */
  facetsize,

  /** HTTP parameter {@code field}. */
  field,

  /** HTTP parameter {@code fields}. */
  fields,

  /** HTTP parameter {@code fieldsize}. */
  fieldsize,

  /** HTTP parameter {@code filters}. */
  filters,

  /** HTTP parameter {@code flexiblefacets}. */
  flexiblefacets,

  /** HTTP parameter {@code groups}. */
  groups,

  /** HTTP parameter {@code ignore_group}. */
  ignore_group,

  /** HTTP parameter {@code include}. */
  include,

  /** HTTP parameter {@code include_info}. */
  include_info,

  /** HTTP parameter {@code include_types}. */
  include_types,

  /** HTTP parameter {@code index}. */
  index,

  /** HTTP parameter {@code max}. */
  max,

  /** HTTP parameter {@code max_terms}. */
  max_terms,

  /** HTTP parameter {@code output}. */
  output,

  /** HTTP parameter {@code page}. */
  page,

  /** HTTP parameter {@code pageid}. */
  pageid,

  /** HTTP parameter {@code pagesize}. */
  pagesize,

  /** HTTP parameter {@code predicate}. */
  predicate,

  /** HTTP parameter {@code prefix}. */
  prefix,

  /** HTTP parameter {@code prefix_only}. */
  prefix_only,

  /** HTTP parameter {@code publicationid}. */
  publicationid,

  /** HTTP parameter {@code question}. */
  question,

  /** HTTP parameter {@code questionfields}. */
  questionfields,

  /** HTTP parameter {@code questionoperator}. */
  questionoperator,

  /** HTTP parameter {@code ranges}. */
  ranges,

  /** HTTP parameter {@code results}. */
  results,

  /** HTTP parameter {@code searchgroups}. */
  searchgroups,

  /** HTTP parameter {@code single_day}. */
  single_day,

  /** HTTP parameter {@code sortfields}. */
  sortfields,

  /** HTTP parameter {@code suggestsize}. */
  suggestsize,

  /** HTTP parameter {@code synonyms}. */
  synonyms,

  /** HTTP parameter {@code term}. */
  term,

  /** HTTP parameter {@code ticket}. */
  ticket,

  /** HTTP parameter {@code translate}. */
  translate,

  /** HTTP parameter {@code type}. */
  type,

  /** HTTP parameter {@code types}. */
  types,

  /** HTTP parameter {@code urls_only}. */
  urls_only,

  /** HTTP parameter {@code version}. */
  version,

  /** HTTP parameter {@code versionid}. */
  versionid,

  /** HTTP parameter {@code xl}. */
  xl;
}
