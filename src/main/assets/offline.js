// Answered for cordova.js and injected into every page once it has loaded (see WebFragment):
// the page-side names that the app's injected calls use. Evaluating it twice keeps what is set.
(function () {
    window.irep = window.irep || {
        options: { user: {} },
        ready: function (fn) {
            if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', fn);
            else fn();
        }
    };

    function moduleItem(module) {
        var item = document.createElement('div');
        item.className = 'module';
        item.setAttribute('data-code', module.code);
        if (module.image) {
            var img = document.createElement('img');
            img.src = module.image;
            img.width = 64;
            item.appendChild(img);
        }
        var name = document.createElement('h3');
        name.textContent = module.name;
        item.appendChild(name);
        var description = document.createElement('p');
        description.textContent = module.description || '';
        item.appendChild(description);
        var progress = document.createElement('span');
        progress.className = 'progress';
        item.appendChild(progress);
        var info = document.createElement('button');
        info.textContent = 'Info';
        info.onclick = function () { android.promptInfo(module.code); };
        item.appendChild(info);
        return item;
    }

    window.IREP = window.IREP || {};
    window.IREP.Offline = window.IREP.Offline || function () {};
    window.IREP.Offline.prototype.setupOfflinePage = function (data) {
        var container = document.getElementById('offline') || document.body;
        container.innerHTML = '';
        var modules = (data.trainings || []).concat([data.rxtModule, data.remremrem]);
        modules.forEach(function (module) {
            if (module) container.appendChild(moduleItem(module));
        });
        if (!container.children.length) container.textContent = 'No modules are installed.';
    };

    function moduleElement(code) {
        var items = document.querySelectorAll('.module');
        for (var i = 0; i < items.length; i++) {
            if (items[i].getAttribute('data-code') === code) return items[i];
        }
        return null;
    }

    window.mobileApp = window.mobileApp || {
        // The app resolves it with the installed module codes.
        modulesDownloaded: {
            list: null,
            resolve: function (list) { this.list = list; }
        },
        downloadProgress: function (code, progress) {
            var item = moduleElement(code);
            if (item) item.querySelector('.progress').textContent = progress < 0 ? 'Download failed' : progress + '%';
        },
        deleteTraining: function (code) {
            var item = moduleElement(code);
            if (item) item.parentNode.removeChild(item);
        }
    };

    // The page's language: localize sets it, clearText drops it.
    window.clearText = function () { document.documentElement.removeAttribute('lang'); };
    window.localize = function (cultureCode) { document.documentElement.setAttribute('lang', cultureCode); };
})();
