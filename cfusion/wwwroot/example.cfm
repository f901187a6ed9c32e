<cfhtmltopdf saveAsName="example.pdf" margintop="1" marginbottom="1">
<cfhtmltopdfitem type="header">HTML to PDF example</cfhtmltopdfitem>
<cfhtmltopdfitem type="footer" evalAtPrint="true">Page #_PAGENUMBER# of #_LASTPAGENUMBER#</cfhtmltopdfitem>
<h1>HTML to PDF</h1>
<p>This page is converted to PDF by the <b>cfhtmltopdf</b> tag: the server sends it to a PDF
service manager, which renders it and sends the PDF back.</p>
<p>The header and the footer above are set by <b>cfhtmltopdfitem</b>; the footer counts the pages
when they are printed.</p>
<cfhtmltopdfitem type="pagebreak"/>
<h1>Second page</h1>
<p>A page break item starts this page.</p>
</cfhtmltopdf>
