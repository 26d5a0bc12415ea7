<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${error.resultCode?c}</title>
</head>
<body>
<h1>${error.resultCode?c}</h1>
<p>${(error.resultMsg!"")?html}</p>
<a href="${home}">返回首页</a>
</body>
</html>
