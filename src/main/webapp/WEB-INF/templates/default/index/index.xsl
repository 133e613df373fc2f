<?xml version="1.0" encoding="UTF-8"?>
<!--
  Turns <index-data mediatype="M"> into iXML for every kind of content: documents (PSML, or a metadata
  descriptor followed by <content source="file">), folders, URLs, comments, tasks and help pages
  (groupname "~help"). A deleted item gives an empty <documents/>.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="xml" encoding="UTF-8"/>

<xsl:param name="psid-field-value"/>
<xsl:param name="groupname"/>

<xsl:template match="/">
  <documents><xsl:apply-templates select="index-data[not(deleted)]"/></documents>
</xsl:template>

<!-- Documents, folders, URLs and help pages -->
<xsl:template match="index-data">
  <xsl:variable name="doc" select="(document | content/document)[1]"/>
  <xsl:variable name="uri" select="$doc/documentinfo/uri"/>
  <xsl:variable name="help" select="$groupname = '~help'"/>
  <xsl:variable name="url" select="@mediatype = 'application/vnd.obvavik.url+xml'"/>
  <xsl:variable name="psid" select="concat($psid-field-value, $uri[not($psid-field-value)]/@id)"/>
  <xsl:variable name="version" select="($doc/documentinfo//version)[last()]"/>
  <xsl:variable name="p" select="string($uri/@path)"/>
  <xsl:variable name="path" select="substring($p, 1, string-length($p) - (substring($p, string-length($p)) = '/'))"/>
  <xsl:variable name="name">
    <xsl:call-template name="last"><xsl:with-param name="s" select="$path"/></xsl:call-template>
  </xsl:variable>
  <xsl:variable name="body" select="$doc[not(@level = 'metadata')]/section | content[$doc/@level = 'metadata']"/>
  <document>
    <field name="psid" tokenize="false"><xsl:value-of select="$psid"/></field>
    <field name="pstype" tokenize="false">
      <xsl:choose>
        <xsl:when test="$url and contains($psid, '#version')">urlversion</xsl:when>
        <xsl:when test="$url">url</xsl:when>
        <xsl:when test="contains($psid, '#version')">documentversion</xsl:when>
        <xsl:when test="$uri/@mediatype = 'folder' or @mediatype = 'application/vnd.obvavik.folder'">folder</xsl:when>
        <xsl:otherwise>document</xsl:otherwise>
      </xsl:choose>
    </field>
    <xsl:if test="contains($psid, '#version')">
      <xsl:apply-templates select="$version/@id" mode="k"><xsl:with-param name="n" select="'psversionid'"/></xsl:apply-templates>
      <xsl:apply-templates select="$version/@name" mode="k"><xsl:with-param name="n" select="'psversion'"/></xsl:apply-templates>
    </xsl:if>
    <field name="pstitle">
      <xsl:choose>
        <xsl:when test="normalize-space($uri/displaytitle)"><xsl:value-of select="normalize-space($uri/displaytitle)"/></xsl:when>
        <xsl:when test="normalize-space($uri/@title)"><xsl:value-of select="$uri/@title"/></xsl:when>
        <xsl:otherwise><xsl:value-of select="normalize-space(($doc/section//heading)[1])"/></xsl:otherwise>
      </xsl:choose>
    </field>
    <xsl:if test="$body//text()[normalize-space()]">
      <field name="pscontent"><xsl:for-each select="$body//text()[normalize-space()]">
        <xsl:value-of select="concat(normalize-space(.), ' ')"/>
      </xsl:for-each></field>
    </xsl:if>
    <xsl:if test="normalize-space($uri/description)">
      <field name="psdescription"><xsl:value-of select="normalize-space($uri/description)"/></field>
    </xsl:if>
    <xsl:if test="$url">
      <field name="psurl" tokenize="false"><xsl:if test="$uri/@scheme">
        <xsl:value-of select="concat($uri/@scheme, '://', $uri/@host)"/><xsl:if test="$uri/@port">:<xsl:value-of select="$uri/@port"/></xsl:if>
      </xsl:if><xsl:value-of select="$path"/></field>
    </xsl:if>
    <!-- help documents get psfilename and psfolder from HelpIndex -->
    <xsl:if test="not($help or $url) and $name != ''">
      <field name="psfilename"><xsl:value-of select="$name"/></field>
      <field name="psfolder" tokenize="false"><xsl:value-of select="substring($path, 1, string-length($path) - string-length($name) - 1)"/></field>
    </xsl:if>
    <xsl:if test="$help or $doc/@type != ''">
      <field name="psdocumenttype" tokenize="false">
        <xsl:choose>
          <xsl:when test="$help">help</xsl:when>
          <xsl:otherwise><xsl:value-of select="$doc/@type"/></xsl:otherwise>
        </xsl:choose>
      </field>
    </xsl:if>
    <xsl:apply-templates select="$uri/@docid | $uri/@mediatype" mode="k"/>
    <xsl:apply-templates select="workflow[1]/@status | workflow[1]/@priority | workflow[1]/@assignedto" mode="k"/>
    <xsl:apply-templates select="$uri/@modified | $uri/@created" mode="date"/>
    <xsl:apply-templates select="$uri/labels"/>
    <xsl:if test="string(number($uri/@size)) != 'NaN'">
      <field name="pssize" tokenize="false" numeric-type="long" doc-values="sorted-numeric"><xsl:value-of select="$uri/@size"/></field>
    </xsl:if>
    <xsl:for-each select="$doc/metadata/properties/property/@value | $doc/metadata/properties/property/value">
      <field name="psmetadata-{../@name}" tokenize="false"><xsl:value-of select="."/></field>
    </xsl:for-each>
    <xsl:for-each select="$doc/section//properties-fragment/property/@value | $doc/section//properties-fragment/property/value">
      <field name="psproperty-{../@name}" tokenize="false"><xsl:value-of select="."/></field>
    </xsl:for-each>
    <!-- URLs index only: the groups referring to the URL -->
    <xsl:for-each select="extra/group">
      <field name="psgroupname" tokenize="false"><xsl:value-of select="@name"/></field>
      <field name="psgroupid" tokenize="false" numeric-type="long" doc-values="sorted-numeric"><xsl:value-of select="@id"/></field>
    </xsl:for-each>
    <xsl:if test="extra/@reversexref-count">
      <field name="psreversexrefcount" tokenize="false" numeric-type="int"><xsl:value-of select="extra/@reversexref-count"/></field>
    </xsl:if>
    <xsl:apply-templates select="publications/publication/@id" mode="k"><xsl:with-param name="n" select="'pspublicationid'"/></xsl:apply-templates>
  </document>
</xsl:template>

<!-- Comments and tasks (a task is its thread: the root comment first, then the replies) -->
<xsl:template match="index-data[comment or task]">
  <xsl:variable name="x" select="(comment | task)[1]"/>
  <xsl:variable name="c" select="$x/descendant-or-self::comment"/>
  <document>
    <field name="psid" tokenize="false"><xsl:value-of select="$x/@id"/></field>
    <field name="pstype" tokenize="false"><xsl:value-of select="local-name($x)"/></field>
    <field name="pstitle"><xsl:value-of select="normalize-space($c[1]/title)"/></field>
    <xsl:if test="normalize-space($c/content)">
      <field name="pscontent"><xsl:for-each select="$c/content"><xsl:value-of select="concat(normalize-space(.), ' ')"/></xsl:for-each></field>
    </xsl:if>
    <xsl:apply-templates select="$c[1]/author/@username" mode="k"><xsl:with-param name="n" select="'psauthor'"/></xsl:apply-templates>
    <xsl:apply-templates select="$x/@status | $x/@priority | $x/@assignedto" mode="k"/>
    <xsl:apply-templates select="$c[1]/@created" mode="date"/>
    <xsl:apply-templates select="$c[last()]/@created" mode="date"><xsl:with-param name="n" select="'psmodifieddate'"/></xsl:apply-templates>
    <xsl:apply-templates select="$c[1]/labels"/>
    <xsl:apply-templates select="publications/publication/@id" mode="k"><xsl:with-param name="n" select="'pspublicationid'"/></xsl:apply-templates>
  </document>
</xsl:template>

<!-- A keyword field from an attribute, named ps<attribute name> by default; nothing if empty -->
<xsl:template match="@*" mode="k">
  <xsl:param name="n" select="concat('ps', local-name())"/>
  <xsl:if test="normalize-space(.)"><field name="{$n}" tokenize="false"><xsl:value-of select="normalize-space(.)"/></field></xsl:if>
</xsl:template>

<!-- Comma-separated labels: one pslabel field each -->
<xsl:template match="labels" name="labels">
  <xsl:param name="s" select="string(.)"/>
  <xsl:variable name="label" select="normalize-space(substring-before(concat($s, ','), ','))"/>
  <xsl:if test="$label != ''"><field name="pslabel" tokenize="false"><xsl:value-of select="$label"/></field></xsl:if>
  <xsl:if test="contains($s, ',')">
    <xsl:call-template name="labels"><xsl:with-param name="s" select="substring-after($s, ',')"/></xsl:call-template>
  </xsl:if>
</xsl:template>

<!-- The last segment of a path -->
<xsl:template name="last">
  <xsl:param name="s"/>
  <xsl:choose>
    <xsl:when test="contains($s, '/')">
      <xsl:call-template name="last"><xsl:with-param name="s" select="substring-after($s, '/')"/></xsl:call-template>
    </xsl:when>
    <xsl:otherwise><xsl:value-of select="$s"/></xsl:otherwise>
  </xsl:choose>
</xsl:template>

<!-- An ISO 8601 date with offset (2026-12-01T09:30:00+01:00) as a UTC yyyyMMddHHmmss date field -->
<xsl:template match="@*" mode="date">
  <xsl:param name="n" select="concat('ps', local-name(), 'date')"/>
  <xsl:variable name="v" select="string(.)"/>
  <xsl:variable name="z" select="substring($v, 20)"/>
  <xsl:variable name="o" select="substring(concat(substring-after($z, '+'), substring-after($z, '-'), '00:00'), 1, 5)"/>
  <xsl:variable name="off" select="(1 - 2 * contains($z, '-')) * (60 * substring($o, 1, 2) + substring($o, 4, 2))"/>
  <xsl:variable name="y" select="substring($v, 1, 4) - (substring($v, 6, 2) &lt;= 2)"/>
  <xsl:variable name="m" select="number(substring($v, 6, 2))"/>
  <xsl:variable name="era" select="floor($y div 400)"/>
  <xsl:variable name="yoe" select="$y - $era * 400"/>
  <xsl:variable name="doy" select="floor((153 * ($m + 9 - 12 * ($m &gt; 2)) + 2) div 5) + substring($v, 9, 2) - 1"/>
  <xsl:variable name="days" select="$era * 146097 + $yoe * 365 + floor($yoe div 4) - floor($yoe div 100) + $doy"/>
  <xsl:variable name="t" select="$days * 1440 + 60 * substring($v, 12, 2) + substring($v, 15, 2) - $off"/>
  <!-- and back from minutes since 0000-03-01 -->
  <xsl:variable name="d2" select="floor($t div 1440)"/>
  <xsl:variable name="era2" select="floor($d2 div 146097)"/>
  <xsl:variable name="doe2" select="$d2 - $era2 * 146097"/>
  <xsl:variable name="yoe2" select="floor(($doe2 - floor($doe2 div 1460) + floor($doe2 div 36524) - floor($doe2 div 146096)) div 365)"/>
  <xsl:variable name="doy2" select="$doe2 - (365 * $yoe2 + floor($yoe2 div 4) - floor($yoe2 div 100))"/>
  <xsl:variable name="mp" select="floor((5 * $doy2 + 2) div 153)"/>
  <xsl:variable name="m2" select="$mp + 3 - 12 * ($mp &gt;= 10)"/>
  <xsl:variable name="min" select="$t - $d2 * 1440"/>
  <xsl:if test="string-length($v) &gt;= 19 and string($t) != 'NaN'">
    <field name="{$n}" tokenize="false" date-format="yyyyMMddHHmmss" date-resolution="second" doc-values="sorted">
      <xsl:value-of select="concat(format-number($yoe2 + $era2 * 400 + ($m2 &lt;= 2), '0000'), format-number($m2, '00'),
        format-number($doy2 - floor((153 * $mp + 2) div 5) + 1, '00'), format-number(floor($min div 60), '00'),
        format-number($min mod 60, '00'), substring($v, 18, 2))"/>
    </field>
  </xsl:if>
</xsl:template>

</xsl:stylesheet>
