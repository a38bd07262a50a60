(: a schema of the SyneNia collection copied for the v.SyneNia collection :)
declare function local:convert($n as node()) as node() {
	typeswitch ($n)
	case element(tsd:collection) return <tsd:collection name="v.SyneNia">{$n/node()}</tsd:collection>
	case element(tsd:schemaInfo) return element { node-name($n) } {
		$n/@*, <tsd:origin schema="__PREFIX__" namespace="__NAMESPACE__"/>, for $c in $n/node() return local:convert($c) }
	case element() return element { node-name($n) } { $n/@*, for $c in $n/node() return local:convert($c) }
	default return $n
};
for $s in collection("ino:collection")/xs:schema[xs:annotation/xs:appinfo/tsd:schemaInfo/tsd:collection/@name = "SyneNia"]
let $schemaName := string($s/xs:annotation/xs:appinfo/tsd:schemaInfo/@name)
where __WHERE__
return local:convert($s)
