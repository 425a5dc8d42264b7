/*
 * Part of the stand-in for the database server (the real server cannot be had): the server
 * functions for the administration of databases, collections, indexes, validation, full text, cache collections and documents.
 */
package com.drabenix.standin;

import java.util.Map;

/**
 * Server functions for the administration of databases, collections, indexes, validation, full text, cache collections and documents.
 * <p>
 * State: the database and collection descriptors of the admin database (see TigModule). A
 * collection descriptor's tig:configuration holds, besides the storage data the client sent
 * (CollectionStorageData), the node-definitions taken from the sample document, schema or DTD the
 * collection was made from, the validating-documents (validation-document-uri @version
 * @timestamp @kind xsd|dtd, text: its URI; @enabled) and the full-text settings (fulltext
 * @language @stemming @min-word-length). The population runs of a cache collection are kept in
 * cachestatus/DB{$}COLL.xml of the admin database. Indexes are made by functions that are not
 * updates (the client calls them inside an element constructor), so they are kept in the
 * engine's key-value store (entry standin-indexes: collection URI and creation time -&gt; node
 * number -&gt; index).
 */
final class AdminStorage
{
	/** Namespace of the full-text module. */
	static final String FULLTEXT = "xdms:data-sources:root:fulltext";

	/** Prefix for the Java functions (an EQName needs no declaration in the prolog). */
	private static final String S = "Q{java:com.drabenix.standin.AdminStorageFunctions}";

	/** Function declarations of the 'root' module (prefix root) for this area. */
	static final String ROOT_FUNCTIONS = """

(: ===== databases, collections, indexes, validation, full text, documents (AdminStorage) ===== :)

(:~ The descriptor of a collection URI (tig:///db/coll); an error if there is none. :)
declare function root:st-collection($uri as xs:string?) as document-node()? {
  let $p := j:parse($uri)
  return
    if (count($p) != 2) then tig:fail("server-collection-00004", "Not a collection URI: " || $uri)
    else
      let $e := tig:collection-problem($p[1], $p[2])
      let $d := tig:collection-descriptor($p[1], $p[2])
      return if (exists($e)) then tig:fail($e)
        else if (empty($d)) then tig:fail("server-collection-00001", "Collection not found: " || $uri)
        else $d
};

declare %private function root:st-grants($p as element(tig:permissions)?) as element(permissions) {
  <permissions>{
    for $g in $p/tig:grant
    return <grant permission="{($g/@permissionName, $g/@permission)[1]}">{
      for $n in $g/tig:group return <group>{string($n)}</group>
    }</grant>
  }</permissions>
};

(: ----- databases ----- :)

declare function root:read-database($name as xs:string) as element(database-descriptor)? {
  let $d := tig:database-descriptor($name)/tig:database-descriptor
  return if (empty($d)) then tig:fail("server-database-00001", "Database not found: " || $name)
  else <database-descriptor>
    <description>{string($d/tig:description)}</description>
    {root:st-grants($d/tig:permissions)}
  </database-descriptor>
};

declare function root:list-databases() as element(items) {
  <items>{
    for $d in tig:list-databases()/tig:database-descriptor
    order by string($d/tig:name)
    return <item id="{$d/tig:name}"/>
  }</items>
};

(:~ Changes a database's description (empty: kept) and name (empty or the same: kept); a new
 : name moves its collections and stored documents along. :)
declare %updating function root:alter-database($name as xs:string, $new-name as xs:string?, $description as xs:string?) {
  let $e := tig:database-problem($name)
  let $rename := $new-name[. != "" and . != $name]
  return
    if (exists($e)) then tig:fail($e)
    else if (exists($rename) and $name = "admin") then tig:fail("server-database-00004", "The admin database cannot be renamed.")
    else if (exists($rename) and not(root:valid-name($rename))) then tig:fail("server-database-00003", "Invalid database name: " || $rename)
    else if (exists($rename) and exists(tig:database-descriptor($rename))) then tig:fail("server-database-00002", "Database already exists: " || $rename)
    else
      let $a := tig:for-update($tig:ADMIN)
      let $d := tig:database-descriptor($name)
      let $new := copy $c := $d modify (
        if (exists($description)) then replace value of node $c/*/tig:description with $description else (),
        if (exists($rename)) then replace value of node $c/*/tig:name with $rename else ()
      ) return $c
      return
        if (empty($rename)) then db:put($a, $new, db:path($d))
        else (
          db:delete($a, db:path($d)),
          db:put($a, $new, "databases/" || $rename || ".xml"),
          for $c in tig:list-collections($name)
          return (
            root:st-move-indexes("tig:///" || $name || "/" || $c/*/tig:name, $rename, string($c/*/tig:name)),
            db:delete($a, db:path($c)),
            db:put($a, copy $x := $c modify replace value of node $x/*/@parent-database with $rename return $x,
              "collections/" || $rename || "{$}" || $c/*/tig:name || ".xml")
          ),
          let $s := j:store($name)
          return if (db:exists($s)) then db:alter(tig:for-update($s), j:store($rename)) else ()
        )
};

(: ----- collections ----- :)

declare %private function root:st-is-sql($sd as element()?) as xs:boolean {
  contains(string($sd/@type), ".sql.") or exists($sd/table-name)
};

declare %private function root:st-coll-item($c as element(tig:collection-descriptor)) as element(coll) {
  let $sd := $c/tig:configuration/CollectionStorageData
  let $sql := root:st-is-sql($sd)
  return <coll id="{$c/tig:name}" datasource="{$c/tig:datasource/@name}" is-sql="{$sql}"
    is-cache="{not($sql) and exists($sd/source)}" description="{$c/tig:description}"
    parent-database="{$c/@parent-database}"/>
};

declare function root:list-collections-by-database($database as xs:string) as element(collections) {
  <collections>{
    for $c in tig:list-collections($database)/tig:collection-descriptor
    order by string($c/tig:name)
    return root:st-coll-item($c)
  }</collections>
};

declare function root:list-collections-by-datasource($datasource as xs:string) as element(collections) {
  <collections>{
    for $c in tig:list-collections()/tig:collection-descriptor[tig:datasource/@name = $datasource]
    order by string($c/@parent-database), string($c/tig:name)
    return root:st-coll-item($c)
  }</collections>
};

(:~ The collection descriptor as the client reads it. :)
declare function root:read-collection($database as xs:string, $name as xs:string) as element(collection-descriptor)? {
  let $d := root:st-collection("tig:///" || $database || "/" || $name)/tig:collection-descriptor
  let $cfg := $d/tig:configuration
  let $sd := $cfg/CollectionStorageData
  let $v := $cfg/validating-documents
  let $idx := root:st-indexes("tig:///" || $database || "/" || $name)
  return if (empty($d)) then () else
  <collection-descriptor>
    <parent-database>{string($d/@parent-database)}</parent-database>
    <description>{string($d/tig:description)}</description>
    <datasource name="{$d/tig:datasource/@name}"/>
    {root:st-grants($d/tig:permissions)}
    <validating-documents enabled="{$v/@enabled = 'true'}">{
      for $u in $v/validation-document-uri
      return <validation-document-uri version="{$u/@version}" timestamp="{$u/@timestamp}">{string($u)}</validation-document-uri>
    }</validating-documents>
    <node-definitions>{
      for $n in $cfg/node-definitions/node
      let $i := $idx(string($n/@number))
      return <node>{$n/@*}<tlx-node-storage-annotation indexed="{exists($i)}"
          index-type="{($i?type, 'None')[1]}" wordlist-document-name="{$i?wordlist}">
          <index-status type="{if (exists($i)) then 1 else 0}"/>
        </tlx-node-storage-annotation></node>
    }</node-definitions>
    {
      if (root:st-is-sql($sd)) then <sql-storage-data>{$sd/table-name, $sd/primary-keys}</sql-storage-data>
      else if (exists($sd/source)) then <cache-storage-data>{
        $sd/source,
        (: the server's policy defaults: the cache is replaced on each refresh :)
        <cache-policy on-cache-update="{($sd/cache-policy/@on-cache-update, 'refresh')[1]}"
          on-update-merge="{($sd/cache-policy/@on-update-merge, 'replace')[1]}">{
          $sd/cache-policy/(@* except (@on-cache-update, @on-update-merge)), $sd/cache-policy/*
        }</cache-policy>
      }</cache-storage-data>
      else <native-storage-data><compression>{
        (xs:integer($sd/compression[. castable as xs:integer]), 0)[1]
      }</compression></native-storage-data>
    }
  </collection-descriptor>
};

(:~ Node definitions of a sample document: each distinct element and attribute path once, in
 : document order. :)
declare function root:st-document-nodes($doc as node()?) as element(node-definitions) {
  let $all := $doc/descendant-or-self::*/(., @*)
  let $paths := distinct-values($all ! root:st-path(.))
  return <node-definitions>{
    for $p at $i in $paths
    let $n := $all[root:st-path(.) = $p][1]
    let $parent := $n/parent::element()
    return root:st-node($i, if (exists($parent)) then index-of($paths, root:st-path($parent))[1] else -1,
      if ($n instance of attribute()) then "ATTRIBUTE" else "ELEMENT", namespace-uri($n), local-name($n),
      if (exists($n/*)) then "anyType" else "string")
  }</node-definitions>
};

declare %private function root:st-path($n as node()) as xs:string {
  string-join($n/ancestor-or-self::node()[. instance of element() or . instance of attribute()]
    ! ((if (. instance of attribute()) then "/@" else "/") || "Q{" || namespace-uri(.) || "}" || local-name(.)), "")
};

declare %private function root:st-node($number as xs:integer, $parent as xs:integer, $kind as xs:string,
    $ns as xs:string?, $name as xs:string, $type as xs:string) as element(node) {
  <node number="{$number}" parent-node="{$parent}">{
    if ($ns != "") then attribute namespace-uri { $ns } else ()
  }{ attribute node-type { $kind }, attribute local-name { $name },
     attribute schema-type { if (contains($type, ":")) then $type else "http://www.w3.org/2001/XMLSchema:" || $type } }</node>
};

(:~ Node definitions of an XML schema: its global elements (those named in $roots, if any) with
 : the elements and attributes of their content. :)
declare function root:st-schema-nodes($schema as node()?, $roots as xs:string*) as element(node-definitions) {
  let $s := $schema/descendant-or-self::xs:schema[1]
  let $flat := for $e in $s/xs:element[empty($roots[. != ""]) or @name = $roots] return root:st-xsd-element($s, $e, "", ())
  let $paths := $flat/@path ! string(.)
  return <node-definitions>{
    for $n at $i in $flat
    return root:st-node($i, (index-of($paths, string($n/@parent))[1], -1)[1], $n/@kind, $n/@ns, $n/@name, $n/@type)
  }</node-definitions>
};

declare %private function root:st-xsd-type($q as attribute()?, $default as xs:string) as xs:string {
  if (empty($q)) then $default
  else let $n := resolve-QName(string($q), $q/..) return namespace-uri-from-QName($n) || ":" || local-name-from-QName($n)
};

declare %private function root:st-xsd-element($s as element(xs:schema), $e as element(xs:element), $parent as xs:string,
    $seen as xs:string*) as element(n)* {
  let $decl := if ($e/@ref) then $s/xs:element[@name = local-name-from-QName(resolve-QName(string($e/@ref), $e))][1] else $e
  let $name := string($decl/@name)
  let $ns := if ($decl/parent::xs:schema or $s/@elementFormDefault = "qualified") then string($s/@targetNamespace) else ""
  let $path := $parent || "/" || $name
  let $type := if ($decl/@type) then $s/xs:complexType[@name = local-name-from-QName(resolve-QName(string($decl/@type), $decl))][1]
    else $decl/xs:complexType
  return (
    <n path="{$path}" parent="{$parent}" kind="ELEMENT" ns="{$ns}" name="{$name}"
      type="{if (exists($type)) then 'http://www.w3.org/2001/XMLSchema:anyType' else root:st-xsd-type($decl/@type, 'http://www.w3.org/2001/XMLSchema:string')}"/>,
    for $a in $type//xs:attribute[ancestor::xs:complexType[1] is $type]
    let $ad := if ($a/@ref) then $s/xs:attribute[@name = local-name-from-QName(resolve-QName(string($a/@ref), $a))][1] else $a
    return <n path="{$path}/@{$ad/@name}" parent="{$path}" kind="ATTRIBUTE" ns="" name="{$ad/@name}"
      type="{root:st-xsd-type($ad/@type, 'http://www.w3.org/2001/XMLSchema:string')}"/>,
    if ($name = $seen) then ()
    else for $c in $type//xs:element[ancestor::xs:complexType[1] is $type]
      return root:st-xsd-element($s, $c, $path, ($seen, $name))
  )
};

(:~ The text of a document that is not XML (e.g. a DTD): a stored binary document, or a file. :)
declare function root:st-text($uri as xs:string) as xs:string {
  let $p := j:parse($uri)
  return
    if (count($p) = 3) then
      let $s := j:store($p[1])
      let $path := $p[2] || "/" || $p[3]
      return
        if (db:exists($s, $path) and db:type($s, $path) = "binary") then convert:binary-to-string(db:get-binary($s, $path))
        else if (db:exists($s, $path)) then serialize(db:get($s, $path))
        else tig:fail("server-document-00002", "Document not found: " || $uri)
    else unparsed-text($uri)
};

declare function root:st-dtd-nodes($dtd-uri as xs:string) as element(node-definitions) {
  parse-xml(%S%dtdNodes(root:st-text($dtd-uri), ()))/*
};

(:~ Creates a collection; $configuration: the storage data the client sent, $nodes: node definitions. :)
declare %updating function root:create-collection($datasource as xs:string?, $name as xs:string, $parent as xs:string,
    $description as xs:string?, $configuration as item()?, $nodes as element(node-definitions)?) {
  tig:create-collection($datasource, $name, $parent, $description, ($configuration, $nodes))
};

(:~ Changes a collection: name, description and (unless empty) the storage data; the rest of its
 : configuration is kept. :)
declare %updating function root:alter-collection($uri as xs:string, $new-name as xs:string?, $description as xs:string?,
    $configuration as item()?) {
  let $d := root:st-collection($uri)
  let $sd := $configuration/descendant-or-self::CollectionStorageData[1]
  let $cfg := $d/*/tig:configuration
  let $new := if (empty($sd)) then () else ($sd, $cfg/*[not(self::CollectionStorageData)])
  let $rename := $new-name[. != "" and . != j:parse($uri)[2]]
  return (
    tig:alter-collection($uri, $new-name, $description, $new),
    if (exists($rename)) then root:st-move-indexes($uri, j:parse($uri)[1], $rename) else ()
  )
};

declare %updating function root:drop-collection($uri as xs:string) {
  (root:st-set-indexes($uri, ()), tig:drop-collection($uri))
};

(: ----- indexes ----- :)

(:~ The key of a collection's indexes: its URI and creation time (a collection made again
 : under the same name starts without indexes). :)
declare %private function root:st-index-key($uri as xs:string) as xs:string {
  $uri || " " || root:st-collection($uri)/*/@created
};

declare function root:st-indexes($uri as xs:string) as map(*) {
  let $all := store:get("standin-indexes")
  let $key := root:st-index-key($uri)
  return if ($all instance of map(*) and map:contains($all, $key)) then $all($key) else map { }
};

declare %private function root:st-store-indexes($key as xs:string, $indexes as map(*)?) as empty-sequence() {
  let $all := store:get("standin-indexes")
  let $all := if ($all instance of map(*)) then $all else map { }
  return (
    store:put("standin-indexes",
      if (exists($indexes) and map:size($indexes) > 0) then map:put($all, $key, $indexes) else map:remove($all, $key)),
    store:write()
  )
};

declare function root:st-set-indexes($uri as xs:string, $indexes as map(*)?) as empty-sequence() {
  root:st-store-indexes(root:st-index-key($uri), $indexes)
};

declare %private function root:st-move-indexes($uri as xs:string, $database as xs:string, $name as xs:string) as empty-sequence() {
  let $i := root:st-indexes($uri)
  return if (map:size($i) = 0) then () else (
    root:st-set-indexes($uri, ()),
    root:st-store-indexes("tig:///" || $database || "/" || $name || " " || root:st-collection($uri)/*/@created, $i))
};

(:~ The path of a node definition as the client writes it: /{ns}a/{ns}b, /@name for an attribute. :)
declare %private function root:st-node-path($defs as element(node-definitions)?, $n as element(node)) as xs:string {
  let $p := if ($n/@parent-node = "-1") then () else $defs/node[@number = $n/@parent-node][1]
  return (if (exists($p)) then root:st-node-path($defs, $p) else "")
    || "/" || (if ($n/@node-type = "ATTRIBUTE") then "@" else "")
    || (if ($n/@namespace-uri) then "{" || $n/@namespace-uri || "}" else "") || $n/@local-name
};

declare %private function root:st-index-node($uri as xs:string, $number as xs:string) as element(node) {
  let $n := root:st-collection($uri)/*/tig:configuration/node-definitions/node[@number = $number][1]
  return if (empty($n)) then tig:fail("server-index-00001", "No node " || $number || " in " || $uri) else $n
};

(:~ Makes a data index on the node of this path. :)
declare function root:create-index($uri as xs:string, $path as xs:string, $unique as xs:boolean) as xs:boolean {
  let $defs := root:st-collection($uri)/*/tig:configuration/node-definitions
  let $n := $defs/node[root:st-node-path($defs, .) = $path][1]
  return
    if (empty($n)) then tig:fail("server-index-00001", "No node " || $path || " in " || $uri)
    else if (exists(root:st-indexes($uri)(string($n/@number))))
    then tig:fail("server-index-00002", "Node " || $path || " of " || $uri || " is already indexed.")
    else (root:st-set-indexes($uri, map:put(root:st-indexes($uri), string($n/@number),
      map { "type": "Data", "unique": $unique })), true())
};

(:~ Makes a word index, with a word list, on the node of this number. :)
declare function root:create-word-index-by-id($uri as xs:string, $number as xs:integer, $wordlist as xs:string) as xs:boolean {
  let $n := root:st-index-node($uri, string($number))
  return
    if (exists(root:st-indexes($uri)(string($number))))
    then tig:fail("server-index-00002", "Node " || $number || " of " || $uri || " is already indexed.")
    else (root:st-set-indexes($uri, map:put(root:st-indexes($uri), string($n/@number),
      map { "type": "Word", "wordlist": $wordlist })), true())
};

(:~ Drops the index on the node of this number. :)
declare function root:drop-index-by-id($uri as xs:string, $number as xs:integer) as xs:boolean {
  let $i := root:st-indexes($uri)
  return
    if (empty(root:st-index-node($uri, string($number))) or not(map:contains($i, string($number))))
    then tig:fail("server-index-00003", "No index on node " || $number || " of " || $uri)
    else (root:st-set-indexes($uri, map:remove($i, string($number))), true())
};

(: ----- validation ----- :)

(:~ Adds a schema or DTD (by its URI) as the collection's newest validating document. :)
declare %updating function root:add-validating-document($uri as xs:string, $version as xs:integer?, $document as xs:string,
    $kind as xs:string) {
  let $d := root:st-collection($uri)
  let $cfg := $d/*/tig:configuration
  let $check := if ($kind = "dtd") then root:st-text($document) else tig:doc($document)
  let $v := $cfg/validating-documents
  let $version := ($version, max($v/validation-document-uri/@version ! xs:integer(.)) + 1, 1)[1]
  let $u := <validation-document-uri version="{$version}" timestamp="{j:now()}" kind="{$kind}">{$document}</validation-document-uri>
  return
    if (empty(tig:for-update($tig:ADMIN))) then ()
    else if (exists($v/validation-document-uri[@version = $version]))
    then tig:fail("server-validation-00002", "Version " || $version || " already exists for " || $uri)
    else if (exists($v)) then insert node $u into $v
    else insert node <validating-documents enabled="false">{$u}</validating-documents> into $cfg
};

declare %updating function root:set-validation($uri as xs:string, $enabled as xs:boolean) {
  let $v := root:st-collection($uri)/*/tig:configuration/validating-documents
  return
    if (empty(tig:for-update($tig:ADMIN))) then ()
    else if ($enabled and empty($v/validation-document-uri))
    then tig:fail("server-validation-00003", "No validating document for " || $uri)
    else if (exists($v)) then replace value of node $v/@enabled with $enabled
    else ()
};

(:~ Checks a document for a collection against the collection's newest validating document, when
 : validation is on or $force. An error names what is wrong. :)
declare function root:st-validate($uri as xs:string, $content as item()?, $force as xs:boolean) as empty-sequence() {
  let $p := j:parse($uri)
  let $v := if (count($p) < 2) then () else tig:collection-descriptor($p[1], $p[2])/*/tig:configuration/validating-documents
  let $u := $v/validation-document-uri[@version = max($v/validation-document-uri/@version ! xs:integer(.))][1]
  return
    if (empty($u) or not($force or $v/@enabled = "true")) then ()
    else if (not($content instance of node())) then tig:fail("server-validation-00001", "Not an XML document: " || $uri)
    else
      try {
        if ($u/@kind = "dtd") then validate:dtd($content, root:st-text(string($u)))
        else validate:xsd($content, tig:doc(string($u)))
      } catch validate:* {
        tig:fail("server-validation-00001", "Document " || $uri || " is not valid against " || string($u) || ": " || $err:description)
      }
};

(: ----- full text ----- :)

declare function root:fulltext-languages() as xs:string* {
  %S%languages()
};

(:~ The full-text settings of the collection(s) of this name: language=, stemming=, min-word-length=. :)
declare function root:fulltext-attributes($name as xs:string) as xs:string* {
  let $f := (tig:list-collections()/tig:collection-descriptor[tig:name = $name]/tig:configuration/fulltext)[1]
  return if (empty($f)) then () else
    ("language=" || $f/@language, "stemming=" || $f/@stemming, "min-word-length=" || $f/@min-word-length)
};

declare %updating function root:fulltext-create-index($uri as xs:string, $language as xs:string?, $stemming as xs:boolean?,
    $min-word-length as xs:integer?) {
  let $cfg := root:st-collection($uri)/*/tig:configuration
  let $f := <fulltext language="{($language, 'English')[1]}" stemming="{boolean($stemming)}" min-word-length="{($min-word-length, 1)[1]}"/>
  return
    if (empty(tig:for-update($tig:ADMIN))) then ()
    else if (exists($cfg/fulltext)) then replace node $cfg/fulltext with $f else insert node $f into $cfg
};

declare %updating function root:fulltext-drop-index($uri as xs:string) {
  let $f := root:st-collection($uri)/*/tig:configuration/fulltext
  return if (empty(tig:for-update($tig:ADMIN))) then () else delete nodes $f
};

(: ----- documents ----- :)

declare %private function root:st-names($uri as xs:string) as xs:string* {
  let $p := j:parse($uri)
  let $e := if (count($p) = 2) then tig:collection-problem($p[1], $p[2]) else ("server-collection-00004", "Not a collection URI: " || $uri)
  return if (exists($e)) then tig:fail($e) else
    let $s := j:store($p[1])
    return if (db:exists($s)) then db:list($s, $p[2] || "/") ! substring-after(., "/") else ()
};

declare function root:count-documents($uri as xs:string) as xs:integer {
  count(root:st-names($uri))
};

declare function root:list-documents($uri as xs:string) as element(documents) {
  <documents>{ for $n in root:st-names($uri) return <document id="{$uri}/{$n}"/> }</documents>
};

(:~ Stores a new document; $validate: check it against the validating document even when
 : validation is off. :)
declare %updating function root:insert-document($uri as xs:string, $content as item()?, $validate as xs:boolean) {
  (root:st-validate($uri, $content, $validate), tig:insert-document($uri, $content))
};

declare %updating function root:replace-document($uri as xs:string, $content as item()?, $validate as xs:boolean) {
  (root:st-validate($uri, $content, $validate), tig:replace-document($uri, $content))
};

declare %updating function root:delete-document($uri as xs:string) {
  tig:delete-document($uri)
};

(:~ Stores (insert or replace) the query's input documents 1..n under these URIs (a collection
 : URI: a new name); one document element (status success or failure, uri last) per document.
 : With the error-reporting-level errors_only the first failure ends the query. :)
declare %updating function root:store-documents($uris as xs:string*, $replace as xs:boolean, $binary as xs:boolean,
    $validate as xs:boolean) {
  let $stop := j:option("error-reporting-level") = "errors_only"
  for $u at $i in $uris
  let $target := if (count(j:parse($u)) = 2) then $u || "/" || j:newName() else $u
  return
    try {
      let $c := if ($binary) then tig:input-binary($i) else tig:input($i)
      return (
        if ($binary) then () else root:st-validate($target, $c, $validate),
        if ($replace) then tig:replace-document($target, $c) else tig:insert-document($target, $c),
        update:output(<document status="success" uri="{$target}"/>)
      )
    } catch * {
      if ($stop) then error($err:code, $err:description)
      else update:output(<document status="failure" code="{local-name-from-QName($err:code)}" message="{$err:description}" uri="{$target}"/>)
    }
};

declare %updating function root:delete-documents($uris as xs:string*) {
  let $stop := j:option("error-reporting-level") = "errors_only"
  for $u in $uris
  return
    try {
      (tig:delete-document($u), update:output(<document status="success" uri="{$u}"/>))
    } catch * {
      if ($stop) then error($err:code, $err:description)
      else update:output(<document status="failure" code="{local-name-from-QName($err:code)}" message="{$err:description}" uri="{$u}"/>)
    }
};

declare %updating function root:delete-all-documents($uri as xs:string) {
  let $p := j:parse($uri)
  let $names := root:st-names($uri)
  return if (empty($names)) then () else db:delete(tig:for-update(j:store($p[1])), $p[2] || "/")
};

(:~ Per document: a status element (success, uri last), then the document; a missing document
 : only its failure status. :)
declare function root:read-documents($uris as xs:string*) as item()* {
  for $u in $uris
  return
    if (tig:document-exists($u)) then (<document status="success" uri="{$u}"/>, root:read-document($u))
    else <document status="failure" uri="{$u}"/>
};

(:~ A stored document: the document node if it is XML, else its bytes. :)
declare function root:read-document($uri as xs:string) as item()? {
  let $p := j:parse($uri)
  let $s := if (count($p) = 3) then j:store($p[1]) else ()
  let $path := $p[2] || "/" || $p[3]
  return
    if (exists($s) and db:exists($s, $path) and db:type($s, $path) = "binary") then db:get-binary($s, $path)
    else tig:doc($uri)
};

declare function root:lock($uri as xs:string) as xs:boolean {
  tig:lock-document($uri)
};

declare function root:unlock($uri as xs:string) as xs:boolean {
  tig:unlock-document($uri)
};

(: ----- cache collections ----- :)

(:~ Fills a cache collection from its source (the documents of a collection, with an optional
 : criteria expression, or the result of a query, each item a document) and records the run. :)
declare %updating function root:cache-refresh($uri as xs:string) {
  let $d := root:st-collection($uri)
  let $p := j:parse($uri)
  let $src := $d/*/tig:configuration/CollectionStorageData/source
  let $start := j:now()
  let $items :=
    try {
      if (exists($src/collection)) then
        let $docs := tig:collection(string($src/collection/@uri))
        let $crit := normalize-space($src/collection/@criteria)
        return if ($crit = "") then $docs
          else for $x in $docs where boolean(xquery:eval($crit, map { "": $x })) return $x
      else if (exists($src/query)) then xquery:eval(string($src/query))
      else error(xs:QName("tig:server-cache-00003"), "The cache collection has no source.")
    } catch * { <error>{$err:description}</error> }
  let $error := $items[self::error][empty(..)]
  let $docs := if (exists($error)) then () else $items
  let $s := tig:for-update(j:store($p[1]))
  let $a := tig:for-update($tig:ADMIN)
  let $old := db:get($tig:ADMIN, "cachestatus/" || $p[1] || "{$}" || $p[2] || ".xml")/status
  return (
    if (exists($error)) then () else (
      if (db:exists($s) and exists(db:list($s, $p[2] || "/"))) then db:delete($s, $p[2] || "/") else (),
      for $x at $i in $docs
      let $name := (tokenize(string(tig:document-uri($x/root())), "/")[last()][. != ""], "item" || $i || ".xml")[1]
      return db:put($s, if ($x instance of document-node()) then $x else document { $x }, $p[2] || "/" || $name)
    ),
    db:put($a, <status>{
      $old/population,
      <population start="{$start}" type="{if (exists($src/query)) then 'query' else 'collection'}"
        status="{if (exists($error)) then 'failed' else 'completed'}" count="{count($docs)}">{$error}</population>
    }</status>, "cachestatus/" || $p[1] || "{$}" || $p[2] || ".xml")
  )
};

(:~ The population runs of a cache collection, the newest first; only the newest unless $all. :)
declare function root:cache-population-status($uri as xs:string, $all as xs:boolean) as element(status) {
  let $p := j:parse($uri)
  let $runs := reverse(db:get($tig:ADMIN, "cachestatus/" || $p[1] || "{$}" || $p[2] || ".xml")/status/population)
  return <status>{ if ($all) then $runs else $runs[1] }</status>
};
""".replace("%S%", S);

	private AdminStorage()
	{
	}

	/**
	 * Adds this area's other library modules (namespace URI -&gt; module text) to the server's.
	 */
	static void register(Map<String, String> modules)
	{
		modules.put(FULLTEXT, "module namespace tlxft = \"" + FULLTEXT + "\";\n"
				+ "import module namespace tig = \"" + TigModule.NAMESPACE + "\";\n"
				+ "import module namespace j = \"java:com.drabenix.standin.TigFunctions\";\n"
				+ "(:~ True when the collection (tig:///db/coll) has a full-text index. :)\n"
				+ "declare function tlxft:has-index($uri as xs:string) as xs:boolean {\n"
				+ "  let $p := j:parse($uri)\n"
				+ "  return count($p) = 2 and exists(tig:collection-descriptor($p[1], $p[2])/*/tig:configuration/fulltext)\n"
				+ "};\n");
	}
}
